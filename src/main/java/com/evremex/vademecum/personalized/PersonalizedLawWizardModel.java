/*
 * Defines the wizard for adding a personalized law as three required pages in a fixed order: a
 * query page, a web view page to confirm the match, and an info page for name, number, articles
 * and info.
 */
package com.evremex.vademecum.personalized;

import android.content.Context;

import com.evremex.vademecum.personalized.model.AbstractWizardModel;
import com.evremex.vademecum.personalized.model.LawInfoPage;
import com.evremex.vademecum.personalized.model.LawQueryPage;
import com.evremex.vademecum.personalized.model.LawWebViewPage;
import com.evremex.vademecum.personalized.model.PageList;

public class PersonalizedLawWizardModel extends AbstractWizardModel {

    public PersonalizedLawWizardModel(Context context) {
        super(context);
    }
    
    @Override
    protected PageList onNewRootPageList() {
        return new PageList(
            new LawQueryPage(this, "Qual lei você procura?").setRequired(true),
            new LawWebViewPage(this, "Acertamos?").setRequired(true),
            new LawInfoPage(this, "Informações").setRequired(true)
        );
    }    
}
