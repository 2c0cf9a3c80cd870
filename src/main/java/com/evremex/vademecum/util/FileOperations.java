/*
 * Manages the app's private files directory. It turns a stored law HTML file into a processed copy
 * with numbered, clickable paragraphs, and writes the script and stylesheet that copy loads. It
 * also keeps a map file listing stored law files, reads per-law comment files, and builds or
 * unpacks the laws.zip backup. createBackupFile bundles the files plus the personal database;
 * BackupAgent restores the zip and calls unzipAndDeleteBackupFile;
 * restorePersonalDatabase(context, false) then moves the extracted personal.db into the database
 * path. Every text reader and writer here uses ISO-8859-1.
 */
package com.evremex.vademecum.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.evremex.vademecum.model.entities.Law;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileOperations {
	
	private static final String TAG = "FileOperations";
	
	/**
	 * Reads the raw file named by law.getFilename() and writes its processed copy under the "__"
	 * prefix. Returns true only if the whole pass completes, and false on any exception, which is
	 * not rethrown.
	 */
	public static boolean createFileForFirstTime(Activity activity, Law law) {
		boolean successOperation = false;
		try  {  
			// del old comment file if necessary
			File old_file = new File(activity.getFilesDir(), Cons.FILE_COMMENT_START + law.getFilename());
			// Any existing file named "_" plus the law filename is removed before the copy is
			// rebuilt.
			if(old_file.exists()) {
				old_file.delete(); 
			}
			
            InputStream inputStream = activity.openFileInput(law.getFilename());
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "ISO-8859-1");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            FileOutputStream fOut = activity.openFileOutput(Cons.FILE_PROCESSEDLAW_START + law.getFilename(), Context.MODE_PRIVATE);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fOut, "ISO-8859-1");
            
            // The head loads jQuery from the app assets, plus the script and stylesheet by bare
            // name. createScriptForFirstTime writes both of those into this same files directory.
            outputStreamWriter.write("<script src=\"file:///android_asset/jquery-1.9.1.min.js\" type=\"text/javascript\"></script>");
            outputStreamWriter.write("<script src=\"" + Cons.FILE_SCRIPT + "\"></script>");
            outputStreamWriter.write("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + Cons.FILE_STYLE + "\">");
            
            // pcounter becomes each rewritten paragraph's id, starting at 1, and is also the
            // argument passed to the page's android.gp and cbc handlers.
            Integer pcounter = 1;
            
            String line = null;
            StringBuilder readLine = null;
            while(( line = bufferedReader.readLine() ) != null) {
                
            	readLine = new StringBuilder(line);
            	// Only the first paragraph tag on a line is numbered, and a "<p " tag with
            	// attributes wins over a plain "<p>" on the same line. Example: with pcounter 7,
            	// "<p class=x>" becomes "<p id="7" onclick="android.gp('7'); cbc(this);"
            	// class=x>", and pcounter moves to 8.
            	int index1 = readLine.indexOf("<p "); // se caso tiver estilo setado
                if(index1 != -1) {
	                readLine = readLine.delete(index1, (index1+3));
	                readLine = readLine.insert(index1, "<p id=\"" + (pcounter) + "\" onclick=\"android.gp('" + pcounter + "'); cbc(this);\" ");
	                pcounter ++;
	            } else {
	                int index2 = readLine.indexOf("<p>"); // se caso não tiver estilo setado
	                if(index2 != -1) {
	                	readLine = readLine.delete(index2, (index2+3));
	                	// Here the inserted text closes the tag itself, because the three deleted
	                	// characters included the ">".
	                	readLine = readLine.insert(index2, "<p id=\"" + (pcounter) + "\" onclick=\"android.gp('" + pcounter + "'); cbc(this);\">");
	                	pcounter ++;
	                }
	            }
                
                // Inline justification, indent and Arial face settings are stripped, which leaves
                // alignment to the body rule in style.css. The two attribute matches are
                // case-insensitive; the two style strings are not.
                String lineOk = readLine.toString().replace("text-align: justify", "").replace("text-indent:30px", "");
                lineOk = lineOk.replaceAll("(?i)face=\"Arial\"", "").replaceAll("(?i)align=\"justify\"", "");

                // The lookbehind matches the value of every img src attribute, in any letter case,
                // and swaps it for the bundled icon asset.
                lineOk = lineOk.replaceAll("(?<=(?i)<img src=\").*?(?=\")", "file:///android_asset/iconreplace.png");

				// On a line with no href starting "htt", every href is prefixed with the law's
				// location minus its filename. Example: getFile() "docs/lei.htm" with filename
				// "lei.htm" turns href="art2.htm" into href="docs/art2.htm". A line containing one
				// http link leaves all its hrefs untouched.
				if(!lineOk.contains("href=\"htt")) {
					lineOk = lineOk.replace("href=\"", "href=\"" + law.getFile().replace(law.getFilename(), "")); // caso seja arquivo interno ao telefone (not http), setta a referencia com todas as devidas paginas	
				}
				
                outputStreamWriter.write(lineOk);
                // Lines are joined with a space rather than a newline, so the processed file comes
                // out as a single long line.
                outputStreamWriter.write(" ");

                // Flushes while pcounter sits on a multiple of 50, which can repeat over several
                // lines until the next paragraph is numbered.
                if(pcounter % 50 == 0) {
                	outputStreamWriter.flush();
                }
            }
            outputStreamWriter.flush();
            outputStreamWriter.close();
            bufferedReader.close();
           
            successOperation = true;
        } catch (Exception e) {
        }

        return successOperation;
    }

	public static void removeOldScript(Activity activity) {
		File f_script = new File(activity.getFilesDir(), Cons.FILE_SCRIPT);
		f_script.delete();
		
		File f_style = new File(activity.getFilesDir(), Cons.FILE_STYLE);
		f_style.delete();
	}
	
	/**
	 * Rebuilds funcs.script and style.css from the current display settings; processed law pages
	 * see new settings only through these two files. Returns false if any step throws, which can
	 * happen after the script has already been written.
	 */
	public static boolean createScriptForFirstTime(Activity activity, String color1, String color2,
			boolean hightlight_activated, boolean nightmode_activated,
			boolean justify_activated, int night_color_back_int,
			int night_color_font_int) {
		boolean successOperation = false;
		
		try  {  
			removeOldScript(activity);

			FileOutputStream scriptOutScript = activity.openFileOutput(Cons.FILE_SCRIPT, Context.MODE_PRIVATE);
            OutputStreamWriter scriptStreamWriterScript = new OutputStreamWriter(scriptOutScript, "ISO-8859-1");
            
            StringBuilder script = new StringBuilder();
            
            // cbc cycles a paragraph's background from color1 to color2 to transparent, and sets
            // color1 for any other value. With highlighting off, cbc is an empty function, so the
            // onclick attributes in processed pages still resolve.
            if(hightlight_activated) {
	            script.append(
	            		"function cbc(element)" +
	    				"{ \t\t\t" +
	    					"if(element.style.backgroundColor == '" + color1 + "')" +
	    					"{\t\t\t\t" +
	    						"element.style.backgroundColor = '" + color2 + "';\t\t\t" +
	    					"} else if(element.style.backgroundColor == '" + color2 + "')" +
	    					"{\t\t\t\t" +
	    						"element.style.backgroundColor = 'transparent';\t\t\t" +
	    					"} else " +
	    					"{\t\t\t\t" +
	    						"element.style.backgroundColor = '" + color1 + "';\t\t\t" +
	    					"}\t\t"+
	    				"}");
            } else {
            	script.append(
	            		"function cbc(element)" +
	    				"{" +
	    				"}");
            }
            
            
            // comment(paragraph, text) finds the element whose id is the paragraph number set in
            // createFileForFirstTime. It appends the text in red and draws a red border around the
            // element.
            script.append(
            		// script para envio de comentário
            		"function comment(paragraph, comment)" +
    				"{ \t\t\t" +
    					"element = document.getElementById(paragraph);\t\t\t" +
    					"element.innerHTML = element.innerHTML + '<br/><font color=red>Comentário: ' + comment + '</font>';\t\t\t" +
    					"element.style.border = '1px solid red';\t\t" +
    				"}");
            
            
            // showParagraphs takes any number of ids and shows only the direct children of body
            // whose id is among them, hiding the rest. showAllParagraphs makes every one of them
            // visible again.
            script.append(
            		// script para controles de modulos
            		"function showParagraphs() { \t\t\t" +
            			"var args = [].slice.call(arguments); \t\t\t" +
            			"var paragraphs = document.querySelectorAll( 'body > *' ); \t\t\t" +
            			"for(var i = 0; i< paragraphs.length; i++) { \t\t\t\t" +
            				"if(args.indexOf(paragraphs[i].id) == -1) { \t\t\t\t\t" +
            					"paragraphs[i].style.display = 'none'; \t\t\t\t" +	
            				"} else { \t\t\t\t\t" +
            					"paragraphs[i].style.display = ''; \t\t\t\t" +
            				"}\t\t\t" +
            			"} \t" +
            		"}");
            script.append(
        			"function showAllParagraphs() { \t\t\t" +
                		"var paragraphs = document.querySelectorAll( 'body > *' ); \t\t\t" +
                		"for(var i = 0; i< paragraphs.length; i++) { \t\t\t\t" +
                			"paragraphs[i].style.display = ''; \t\t\t" +
                		"} \t" +
                	"}");
            
            // script para envio de marcações
            script.append(
            		"function insertHighlights() { \t\t\t" +
            						
            			"var paragraphs = document.querySelectorAll( 'body > *' ); \t\t\t" +
                		"for(var i = 0; i< paragraphs.length; i++) { \t\t\t\t" +
                			"if(paragraphs[i].style.backgroundColor == '" + color1 + "') { \t\t\t\t\t" + 
            						"paragraphs[i].innerHTML =  '<br/> <font color=\"red\"> ----- Inicio marcação Cor 1 ---- </font><br/>'  + paragraphs[i].innerHTML + "
            								+ " '<br/> <font color=\"red\"> ----- Fim marcação Cor 1 ---- </font>'    ;\t\t\t\t" + 
            				"} else if(paragraphs[i].style.backgroundColor == '" + color2 + "') { \t\t\t\t\t" + 
            						"paragraphs[i].innerHTML =  '<br/> <font color=\"red\"> ----- Inicio marcação Cor 2 ---- </font><br/>'  + paragraphs[i].innerHTML + "
            								+ " '<br/> <font color=\"red\"> ----- Fim marcação Cor 2 ---- </font>'    ;\t\t\t\t" +
            				"}\t\t\t\t" +		
            			"} \t" +
            		"}");
            
            // com marcações
            script.append(
	            "function extractHtmlContentWithHigh() " +
	    				"{ \t\t\t" +
	    					"insertHighlights();\t\t\t" +
	    					"android.extractContent(document.getElementsByTagName('body')[0].innerHTML); \t" +
	    				"}");
    		script.append(
	            "function extractTextContentWithHigh() " +
	    				"{ \t\t\t" +
	    					"insertHighlights(); \t\t\t" +
	    					"android.extractContent(document.getElementsByTagName('body')[0].innerText); \t" +
	    				"}");
    		
    		// sem marcações
    		script.append(
	            "function extractHtmlContent() " +
	    				"{ \t\t\t" +
	    					"android.extractContent(document.getElementsByTagName('body')[0].innerHTML); \t" +
	    				"}");
    		script.append(
	            "function extractTextContent() " +
	    				"{ \t\t\t" +
	    				"alert('extractTextContent'); \t\t\t" +
	    					"android.extractContent(document.getElementsByTagName('body')[0].innerText); \t" +
	    				"}");
            
            
            scriptStreamWriterScript.write(script.toString());
           
            scriptStreamWriterScript.flush();
            scriptStreamWriterScript.close();
        	
            FileOutputStream styleOutStream = activity.openFileOutput(Cons.FILE_STYLE, Context.MODE_PRIVATE);
            OutputStreamWriter styleStreamWriter = new OutputStreamWriter(styleOutStream, "ISO-8859-1");
            
            StringBuilder style = new StringBuilder();
            
            // These defaults stay in place when the conversion below throws.
            String night_color_back = "#000000";
            String night_color_font = "#FFFFFF";
            
            try{
	            // Colors arrive as ARGB ints, and dropping the first two hex digits removes the
	            // alpha. Example: 0xFF1E1E1E gives "ff1e1e1e", then "#1e1e1e". If substring
	            // throws, whatever was assigned before the failure is kept.
	            night_color_back = "#" + Integer.toHexString(night_color_back_int).substring(2);
	            night_color_font = "#" + Integer.toHexString(night_color_font_int).substring(2);
            } catch (Exception e) {
			}
            
            // Night mode sets the body background and text color. The font, p and span rule forces
            // the text color with !important, overriding colors set inline in the law HTML.
            // Justify adds text alignment to body.
            style.append("body { ");
            if(nightmode_activated) style.append("background-color: " + night_color_back + "; color: " + night_color_font + " !important;");
            if(justify_activated) style.append(" text-align: justify;");
            style.append("}");
            
            style.append("font, p, span { ");
            if(nightmode_activated) style.append("color: " + night_color_font + " !important;");
            style.append("}");
            
            // The span.highlight rule is written whatever the settings are.
            style.append("span.highlight { background:red !important;}");
            
            styleStreamWriter.write(style.toString());
           
            styleStreamWriter.flush();
            styleStreamWriter.close();
        	
            successOperation = true;
		} catch (Exception e) {
        }

        return successOperation;
	}
	
	public static void removeOldTempExportFile(Activity activity) {
		File f_export = new File(activity.getFilesDir(), Cons.FILE_TEMP_EXPORT);
		f_export.delete();
	}
	
	/**
	 * Overwrites anexo.html with content, turning each newline into <br/>. Returns false on any
	 * exception.
	 */
	public static boolean createTempExportFile(Activity activity, String content) {
		boolean successOperation = true;
		
		try  {  
			removeOldTempExportFile(activity);

			FileOutputStream exportOutStream = activity.openFileOutput(Cons.FILE_TEMP_EXPORT, Context.MODE_PRIVATE);
            OutputStreamWriter exportStreamWriter = new OutputStreamWriter(exportOutStream, "ISO-8859-1");
            
            exportStreamWriter.write(content.replace("\n", "<br/>"));
           
            exportStreamWriter.flush();
            exportStreamWriter.close();
        	
        } catch (Exception e) {
        	successOperation = false;
        }

        return successOperation;
	}
	
	/**
	 * Returns anexo.html with "\n" after every line, or the fixed error text if opening or reading
	 * fails; both come back as a plain String. Example: stored "a<br/>b" reads back as
	 * "a<br/>b\n".
	 */
	public static String readTempExportFile(Activity activity) {
		String errorMessage = "Erro ao exportar arquivo.";
		StringBuilder content = new StringBuilder();
		
		InputStream inputStreamExport;
		InputStreamReader inputStreamReaderExport;
		BufferedReader bufferedReaderExport;
		
		try {
			inputStreamExport = activity.openFileInput(Cons.FILE_TEMP_EXPORT);
			inputStreamReaderExport = new InputStreamReader(inputStreamExport, "ISO-8859-1");
            bufferedReaderExport = new BufferedReader(inputStreamReaderExport);
            
            String readLineExport = null;

            while(( readLineExport = bufferedReaderExport.readLine() ) != null) {
            	content.append(readLineExport + "\n");	
            }
            bufferedReaderExport.close();
            
            return content.toString();
		} catch (Exception e) {
		}
		
		return errorMessage;
	}
	
	/**
	 * Builds laws.zip in the files directory from the files there plus the personal database. It
	 * holds Cons.backupLock, so callers of this method build the zip one at a time. On any
	 * exception it closes the open streams and returns false, leaving a partial zip.
	 */
	public static boolean createBackupFile(Context context) {
		synchronized (Cons.backupLock) {
			String zipFile = context.getFilesDir() + "/" + Cons.FILE_BACKUP;
			FileOutputStream fout;
			FileInputStream fin = null;
			ZipOutputStream zout = null;
			ZipEntry entry;
			File[] files;
			byte buffer[] = new byte[1024];
			
	    	// A laws.zip from an earlier run can appear in this listing; the name filter below
	    	// excludes it.
	    	files = context.getFilesDir().listFiles();
	    	 
	    	try {
				fout = new FileOutputStream(zipFile);
				zout = new ZipOutputStream(fout);
				
				List<File> filesList = new ArrayList<File>();
				
				if(files != null && files.length > 1) {
					for(File f : files) {
						filesList.add(f);
					}
				}
				
				// The personal database lives outside the files directory, so it is added
				// explicitly. Its entry is stored under the bare name personal.db, which
				// restorePersonalDatabase(context, false) later reads from the files directory.
				File personalDbFile = new File(context.getDatabasePath(Cons.DATABASE_PERSONAL).getAbsolutePath());
				if(personalDbFile.exists()) filesList.add(personalDbFile);
				
				for(File f : filesList) {
					// This filter excludes the generated script and style, the zip itself, the
					// map, and stacktrace files.
					if(f != null && f.exists() && !f.getName().equals(Cons.FILE_SCRIPT) && !f.getName().equals(Cons.FILE_STYLE) && !f.getName().equals(Cons.FILE_BACKUP) && !f.getName().equals(Cons.FILE_MAP) && !f.getName().endsWith(".stacktrace")) {
						// Processed "__" copies are skipped, since createFileForFirstTime can
						// rebuild them from the raw files. A name starting "__" but ending
						// ".comment", such as the comment file of a law whose filename starts with
						// "_", is still archived.
						if(!f.getName().endsWith(Cons.FILE_COMMENT_END) && f.getName().startsWith(Cons.FILE_PROCESSEDLAW_START)) {
							// não entrar aqui as files preprocesados (onde os numero são setados aos paragrafo)
						} else {
							fin = new FileInputStream(f);
							// Entries use only the file name, so the archive is flat and
							// unzipAndDeleteBackupFile puts every entry straight into the files
							// directory.
							entry = new ZipEntry(f.getName());
							zout.putNextEntry(entry);
							int length;
							while((length = fin.read(buffer)) > 0){
								zout.write(buffer, 0, length);
							}
							zout.closeEntry();
							fin.close();
						}
					}
				}
				
				zout.close();
			} catch (Exception e) {
				close(fin, zout);
				return false;
			}
			
			return true;	
		}
	}
	 
	/**
	 * Extracts each entry of laws.zip into the files directory, overwriting files with the same
	 * name, then deletes the zip. On an IOException it returns false and the zip stays in place.
	 */
	public static boolean unzipAndDeleteBackupFile(Context context) {
		boolean result = false;
		FileInputStream is = null;
	    ZipInputStream zis = null;
	    FileOutputStream fout = null;
	    String filename;
	    try {
	      is = new FileInputStream(context.getFilesDir() + "/" + Cons.FILE_BACKUP);
	      zis = new ZipInputStream(new BufferedInputStream(is));      
	      ZipEntry ze;
	      byte[] buffer = new byte[1024];
	      int count;
	      while ((ze = zis.getNextEntry()) != null) 
	      {
	        filename = ze.getName();
	        
	        File outFile = new File(context.getFilesDir(), filename);
	        // An entry whose name resolves outside the files directory, for example "../x", is
	        // skipped and nothing is written for it.
	        if (!isInsideDirectory(context.getFilesDir(), outFile)) {
	        	zis.closeEntry();
	        	continue;
	        }
	        
	        fout = new FileOutputStream(outFile);

	        // zis.read returns -1 at the end of the current entry, not at the end of the whole
	        // archive.
	        while ((count = zis.read(buffer)) != -1) 
	        {
	        	fout.write(buffer, 0, count);             
	        }
	         
	        fout.close();
	        zis.closeEntry();
	      }
	     
	      zis.close();
	      
	      // apaga o arquivo zip
	      File backupFile = new File(context.getFilesDir(), Cons.FILE_BACKUP);
	      backupFile.delete();
	      
	      // se chegou aqui é por conta de que está tudo ok
	      result = true;
	    }
	    catch(IOException e)
	    {
	      close(fout, zis);
	      e.printStackTrace();
	    }
	    
	    return result;
	}
	
	/**
	 * Compares canonical paths, so ".." segments and links are resolved first. The separator is
	 * appended to the base so that "/a/files2/f" is not taken as inside "/a/files". The directory
	 * itself also fails the test, so entries named "" or "." are skipped.
	 */
	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		String base = directory.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	
	/**
	 * Copies the personal database into the app database path. The source is the bundled
	 * personal.jpg asset when assets is true, and otherwise personal.db in the files directory,
	 * where the backup zip puts it. After a successful copy, the files-directory personal.db is
	 * deleted whichever source was used. Returns false if the source is missing or any copy step
	 * fails.
	 */
	public static boolean restorePersonalDatabase(Context context, boolean assets) {
		boolean result = false;

        File theDir = context.getDatabasePath(Cons.DATABASE_PERSONAL).getParentFile();
        // mkdir creates only the last level, so the database folder's parent must already exist.
        if (!theDir.exists()) { theDir.mkdir(); }
		
        InputStream myInput = null;
        OutputStream myOutput = null;
        try {
        	
        	if(assets) {
        		myInput = context.getAssets().open(Cons.DATABASE_PERSONAL_ASSETS);
        	} else {
        		myInput = new FileInputStream(new File(context.getFilesDir(), Cons.DATABASE_PERSONAL));
        	}

            myOutput = new FileOutputStream(context.getDatabasePath(Cons.DATABASE_PERSONAL));

            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
            myOutput.close();
            myInput.close();
            
            // apaga o arquivo de database do files se caso necessario
            File databaseFile = new File(context.getFilesDir(), Cons.DATABASE_PERSONAL);
            databaseFile.delete();
		    
            result = true;
        } catch (Exception e) {
        	close(myInput, myOutput);
        	Log.e("FileOperations", e.toString());
        }
        
        return result;
	}
	
	/**
	 * Rewrites the map file with one name per line for each file in the files directory, except
	 * generated, comment, processed and stacktrace files. Returns false on any exception.
	 */
	public static boolean createMapFile(Context context) {
		boolean successOperation = true;
		File[] files;
		
		try  {
			new File(context.getFilesDir(), Cons.FILE_MAP).delete();
			
			FileOutputStream mapOutStream = context.openFileOutput(Cons.FILE_MAP, Context.MODE_PRIVATE);
            OutputStreamWriter mapWriter = new OutputStreamWriter(mapOutStream, "ISO-8859-1");
            
            // The listing is taken after the map is opened, so the map itself appears here and is
            // filtered out by name.
            files = context.getFilesDir().listFiles();
		    
		    if(files != null && files.length > 1) {
			    for (File f : files) {
			    	if(f != null && f.exists() &&  !f.getName().equals(Cons.FILE_SCRIPT) && !f.getName().equals(Cons.FILE_STYLE) && !f.getName().equals(Cons.FILE_BACKUP) && !f.getName().equals(Cons.FILE_MAP) && !f.getName().endsWith(Cons.FILE_COMMENT_END) && !f.getName().endsWith(".stacktrace") && !f.getName().startsWith(Cons.FILE_PROCESSEDLAW_START)) {
			    		mapWriter.write(f.getName() + "\n");
			    	}
			    }
		    }
		    
           
		    mapWriter.flush();
		    mapWriter.close();
        	
		} catch (Exception e) {
        	successOperation = false;
        }

        return successOperation;
	}
	
	/**
	 * Returns the non-empty lines of the map, creating the map first if it is missing. If reading
	 * fails partway, the names gathered so far are returned; the list is empty if no map could be
	 * made.
	 */
	public static List<String> readAvailableLawFilenamesFromMapFile(Context context) {
		List<String> laws = new ArrayList<String>();
		
		FileInputStream mapInStream = null;
		
		try {
			// verifica se arquivo de mapeamento ainda existe
			File map_file = new File(context.getFilesDir(), Cons.FILE_MAP);
		    
		    if(!map_file.exists()) {
			    createMapFile(context); // cria arquivo de mapa apresentando todos os daddos
		    }
		    
		    if(map_file.exists()) {
			    mapInStream = new FileInputStream(map_file);  
			    BufferedReader reader = new BufferedReader(new InputStreamReader(mapInStream, "ISO-8859-1"));  
			    String strLine = null;
			    		    
			    while ((strLine = reader.readLine()) != null)   {
					if(strLine != null && strLine.length() > 0) {
						laws.add(strLine);
					}
			    }
			    
			    mapInStream.close();
		    }
		} catch (Exception e) {
			close(mapInStream);
		}
	    
	    return laws;
	}
	
	/**
	 * Loads "_" + filename + ".comment" into comments, one "key:::value" pair per line. Example:
	 * "12:::nota" puts "12" -> "nota". In "a:::b:::c" the value is "b". Lines without ":::" are
	 * ignored, and a later duplicate key replaces an earlier one. Read errors are swallowed, and
	 * pairs already added are kept.
	 */
	public static void populateComments(Activity activity, Law law, Map<String, String> comments) {
		File commentFile = new File(activity.getApplicationContext().getFilesDir(), Cons.FILE_COMMENT_START + law.getFilename() + Cons.FILE_COMMENT_END);
		if(commentFile.exists()) { // se cahsou o comentario cria o objeto comentario
			InputStream inputStreamComment;
            InputStreamReader inputStreamReaderComment;
            BufferedReader bufferedReaderComment;
			
			try {
				inputStreamComment = activity.openFileInput(Cons.FILE_COMMENT_START + law.getFilename() + Cons.FILE_COMMENT_END);
				inputStreamReaderComment = new InputStreamReader(inputStreamComment, "ISO-8859-1");
	            bufferedReaderComment = new BufferedReader(inputStreamReaderComment);
				
	            String readLineComment = null;
	            while(( readLineComment = bufferedReaderComment.readLine() ) != null) {
	                if(readLineComment.contains(":::")) {
	                	comments.put(readLineComment.split(":::", -1)[0], readLineComment.split(":::", -1)[1]);
	                }
            	}
	            bufferedReaderComment.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Closes each non-null stream and ignores close failures, so the remaining streams still get
	 * closed.
	 */
	private static void close(Closeable... streams) {
		for (Closeable stream : streams) {
			try {
				if (stream != null) stream.close();
			} catch (IOException e) {
			}
		}
	}
	
	public static boolean isLawContentAvailable(Context context, Law law) {
		return ( new File(context.getFilesDir(), law.getFilename()) ).exists();
	}
	
	public static boolean isLawContentProcessedAvailable(Context context, Law law) {
		return (new File(context.getFilesDir(), Cons.FILE_PROCESSEDLAW_START + law.getFilename())).exists();
	}
	
	/**
	 * If the raw file is missing, lastModified returns 0 and the result is a Date for time zero.
	 */
	public static Date lastModifiedLawContent(Context context, Law law) {
		return (new Date(new File(context.getFilesDir(), law.getFilename()).lastModified()));
	}
}
