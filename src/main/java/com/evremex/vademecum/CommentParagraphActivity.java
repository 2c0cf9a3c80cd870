/*
 * Lets the user write, edit or remove a comment on one paragraph of a law. All comments for that
 * law live in one private file named from the "filename" extra, with one "paragraph:::comment"
 * line each, in ISO-8859-1. onCreate first loads the whole file into the comments map, then shows
 * the stored comment for the paragraph if there is one. Saving or removing changes the map,
 * rewrites the whole file and returns a result code. A new comment also sends the paragraph and
 * its HTML back in the result intent.
 */
package com.evremex.vademecum;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.guardian.widgets.richtext.RichTextFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CommentParagraphActivity extends SherlockFragmentActivity {

	private String paragraph = "";
	private String filename = "";
	private RichTextFragment textCommentFragment;
	private Button saveButton;
	private Button cancelButton;
	private Button removeButton; 
	private static final String TAG = "CommentParagraphActivity";
	public static final int RESULT_NEWCOMMENT = 1;
	public static final int RESULT_EDITCOMMENT = 2;
	public static final int RESULT_REMOVECOMMENT = 3;
	public static int THEME = R.style.Theme_Sherlock_Light;
	/**
	 * True when a comment already existed for this paragraph when the screen opened. It picks
	 * RESULT_EDITCOMMENT or RESULT_NEWCOMMENT on save.
	 */
	boolean edit = false;
	
	//map where to store the comments
	private Map<String, String> comments = new HashMap<String, String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTheme(THEME);
		setContentView(R.layout.dialog_commentparagraph);
	
		saveButton = (Button) findViewById(R.id.saveButton);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		removeButton = (Button) findViewById(R.id.removeButton);
		
		textCommentFragment = (RichTextFragment) getSupportFragmentManager().findFragmentById(R.id.textCommentFramgent);
		
		// Both "paragraph" and "filename" are required, since they form the map key and the file
		// name. Without them the activity is finished.
		if ((this.getIntent().getExtras() != null) && (this.getIntent().getExtras().get("paragraph") != null) && (this.getIntent().getExtras().get("filename") != null)) {
			paragraph = this.getIntent().getExtras().get("paragraph").toString();
			filename = this.getIntent().getExtras().get("filename").toString();
		} else finish();
		
		// Must run after filename is set, because the file to read is derived from it.
		recoverLawComments();
		
		// An existing key means edit mode. For a new comment there is nothing to remove, so the
		// remove button is hidden.
		if (comments.containsKey(paragraph)) {
			textCommentFragment.setHtml(comments.get(paragraph));
			edit = true;
		} else {
			removeButton.setVisibility(View.GONE);
			edit = false;
		}
		
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Emptying the editor makes saveAllLawComments drop this paragraph's entry instead
				// of re-adding it, so the rewritten file no longer holds it.
				textCommentFragment.setText("");
				saveAllLawComments();
				setResult(RESULT_REMOVECOMMENT);
				finish();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//save comment to file
				saveAllLawComments();
				if (edit) {
					setResult(RESULT_EDITCOMMENT);
				}
				else {
					Intent data = new Intent();
					data.putExtra("paragraph", paragraph);
					// Newlines are stripped so the comment fits on one line of the file, in the
					// same form the map keeps.
					data.putExtra("comment", textCommentFragment.getHtml().toString().replace("\n", ""));
					setResult(RESULT_NEWCOMMENT, data);
				}
				finish();
			}
		});
	}

	/**
	 * Save the comments into a file
	 */
	private void saveAllLawComments() 
	{
			
			//delete if exists an entree and update with a new one
			comments.remove(paragraph);
			// Empty text leaves the entry removed. For example, clearing the editor and saving
			// deletes the comment rather than storing an empty one.
			if (textCommentFragment.getText().toString().length() > 0) {
				comments.put(paragraph, textCommentFragment.getHtml().toString().replace("\n", ""));
			}
			
			try
			{
				// MODE_PRIVATE replaces the file's contents, so every save writes the full map
				// again, not only this paragraph.
				FileOutputStream  fOut = openFileOutput("_" + filename + ".comment", MODE_PRIVATE);
				OutputStreamWriter  outputStreamWriter = new OutputStreamWriter(fOut, "ISO-8859-1");
				
				Iterator<Map.Entry<String, String>> it = comments.entrySet().iterator();
				Map.Entry<String, String> entree;
			    while (it.hasNext()) {
			        entree = it.next();
			        // Key and value are joined by ":::", the separator recoverLawComments splits
			        // on. Entries come out in HashMap order, not paragraph order.
			        outputStreamWriter.write(entree.getKey() + ":::" + entree.getValue());
			        outputStreamWriter.write("\n");     
			    }
				
				outputStreamWriter.flush();
				outputStreamWriter.close();
			}
			catch(Exception e){}
	}
    
    /*
     * Função usada para recuperar os comentários previamente salvos
     * */
    private void recoverLawComments() {
		// With no file yet, the map stays empty and every paragraph starts as a new comment.
		File commentFile = new File(this.getFilesDir(), "_" + filename + ".comment");
		boolean exists = commentFile.exists();
		
		try {
			if(exists)
			{
				InputStream inputStreamComment = this.openFileInput("_" + filename + ".comment");
			           
				InputStreamReader inputStreamReaderComment = new InputStreamReader(inputStreamComment, "ISO-8859-1");
		        BufferedReader bufferedReaderComment = new BufferedReader(inputStreamReaderComment);
		        String readLineComment;
		        
		        //Reading file line by line
				while ((readLineComment = bufferedReaderComment.readLine()) != null) {
					//each line holds "paragraph:::comment"
					if (readLineComment.contains(":::")) {
						// The limit -1 keeps trailing empty parts, so index 1 exists even for
						// "Art. 5:::". The line "Art. 5:::<p>x</p>" gives key "Art. 5" and value
						// "<p>x</p>".
						comments.put(readLineComment.split(":::", -1)[0], readLineComment.split(":::", -1)[1]);
					}
				}
				bufferedReaderComment.close();
			}
		} 
			
		catch (Exception e) {}
	}
}
