/*
 * Loads localized strings in the background and stores them for one language code through
 * DaoManager. With fromAssets set, it parses the bundled strings.xml. Otherwise it connects to the
 * first URI and downloads only when the server's Last-Modified header differs from the stamp saved
 * in AppSettings, parsing the bundled file when they match. The new stamp is saved only after the
 * list is written to the database. TordeRioSDK.resourceMode chooses between the class's own
 * resources (0) and the app's assets (1) for the bundled file.
 */
package com.torderio.android.core.api;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Strings;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.util.AppSettings;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public final class StringsLoader extends AsyncTask<String, Void, Void> {

	private String languageCode;
	
	private boolean fromAssets;
	
	private Context context;
	
	private DaoManager daoManager = null;

	private AppSettings settings = null;
	
    /**
     * The constructor runs on the calling thread, so DaoManager and AppSettings are set up before
     * the task starts.
     */
    public StringsLoader(Context context, String languageCode, boolean fromAssets) {
    	this.languageCode = languageCode;
    	this.fromAssets = fromAssets;
    	this.context = context;
    	this.daoManager = DaoManager.getInstance(context);
    	settings = AppSettings.getInstance().init(context);
    }

	@Override
	protected Void doInBackground(String... uris) {
		return loadStrings(uris);
	}
        
    private Void loadStrings(String...uris) {
	
	// Only the first URI is used, so execute must be given at least one or this throws
	// ArrayIndexOutOfBoundsException.
	String uri = uris[0];
	
	new StringsXmlParser();
	
	InputStream in = null;
	String newLastModified = null;
    		
	try {
		
		try {
			
			if(fromAssets){
				if(TordeRioSDK.resourceMode == 0){
			    	in = getClass().getResourceAsStream("strings.xml");
			    }else if(TordeRioSDK.resourceMode == 1){
			    	AssetManager assetManager = context.getAssets();
			    	in = assetManager.open("strings.xml");
			    }
			}else{
				URL url = new URL(uri);
				final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		        // A read that takes longer than 10 s or a connect that takes longer than 15 s
		        // raises a timeout, which is an IOException and is caught below.
		        conn.setReadTimeout(10000 /* milliseconds */);
		        conn.setConnectTimeout(15000 /* milliseconds */);
		        conn.setRequestMethod("GET");
		        conn.setDoInput(true);
		        
		        conn.connect();
		        // The saved stamp is the receiver of equals, so it must be non-null. A missing
		        // header counts as the empty string, so with "" saved and no header the two match
		        // and nothing is downloaded.
		        final String oldLastModified = settings.getStringsLastModified();
		        final String lastModified = conn.getHeaderField("Last-Modified");
		        if(!oldLastModified.equals(lastModified != null ? lastModified : "")){
		        	// The new stamp is saved once the body is read, parsed and stored. If a step
		        	// fails, the next run downloads again.
		        	newLastModified = lastModified != null ? lastModified : "";
		        	in = conn.getInputStream();
		        }
		        // This branch is reached when the stamps match: the download is skipped, and the
		        // bundled file is parsed and stored again instead.
		        if(in == null){
		        	if(TordeRioSDK.resourceMode == 0){
				    	in = getClass().getResourceAsStream("strings.xml");
				    }else if(TordeRioSDK.resourceMode == 1){
				    	AssetManager assetManager = context.getAssets();
				    	in = assetManager.open("strings.xml");
				    }
		        }
			}
		    // parse closes the stream itself when it finishes or fails.
		    List<Strings> strings = com.torderio.android.core.api.StringsXmlParser.parse(languageCode, in);
    		daoManager.addStringsToDB(languageCode, strings);
    		// newLastModified is null when the bundled file was read, so the saved stamp stays as
    		// it was.
    		if (newLastModified != null) {
    			settings.setStringsLastModified(newLastModified);
    		}
			
		} catch (IllegalArgumentException e) {
		    e.printStackTrace();
		} catch (IOException e) {
	    	e.printStackTrace();
		}  catch (XmlPullParserException e) {
		    e.printStackTrace();
		} finally {
		    if (in != null) {
		    	// An IOException from close is logged by the outer catch.
		    	in.close();
		    }
		}
		
	} catch (IOException e) {
		e.printStackTrace();
	}
	return null;
}
    
    private void fetchStrings (String uri) throws IOException{
		
	InputStream in = null;
	String newLastModified = null;
    		
	com.torderio.android.core.api.StringsXmlParser stringsXmlParser = new com.torderio.android.core.api.StringsXmlParser();
	
	try {
			if(fromAssets){
				if(TordeRioSDK.resourceMode == 0){
			    	in = getClass().getResourceAsStream("strings.xml");
			    }else if(TordeRioSDK.resourceMode == 1){
			    	AssetManager assetManager = context.getAssets();
			    	in = assetManager.open("strings.xml");
			    }
			}else{
				URL url = new URL(uri);
				final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		        conn.setReadTimeout(10000 /* milliseconds */);
		        conn.setConnectTimeout(15000 /* milliseconds */);
		        conn.setRequestMethod("GET");
		        conn.setDoInput(true);
		        
		        conn.connect();
		        final String oldLastModified = settings.getStringsLastModified();
		        final String lastModified = conn.getHeaderField("Last-Modified");
		        if(!oldLastModified.equals(lastModified != null ? lastModified : "")){
		        	newLastModified = lastModified != null ? lastModified : "";
		        	in = conn.getInputStream();
		        }
		        if(in == null){
		        	if(TordeRioSDK.resourceMode == 0){
				    	in = getClass().getResourceAsStream("strings.xml");
				    }else if(TordeRioSDK.resourceMode == 1){
				    	AssetManager assetManager = context.getAssets();
				    	in = assetManager.open("strings.xml");
				    }
		        }
			}
			
		    List<Strings> strings = stringsXmlParser.parse(languageCode, in);
			daoManager.addStringsToDB(languageCode, strings);
			if (newLastModified != null) {
				settings.setStringsLastModified(newLastModified);
			}
			
		} catch (IllegalArgumentException e) {
		    e.printStackTrace();
		} catch (IOException e) {
	    	e.printStackTrace();
		} catch (XmlPullParserException e) {
		    e.printStackTrace();
		} finally {
		    if (in != null) {
		    	in.close();
		    }
		}
	}
    
    private InputStream openStream(String uri) throws IOException{
        URL url = new URL(uri);
        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        
        conn.connect();
        final String oldLastModified = settings.getStringsLastModified();
        final String lastModified = conn.getHeaderField("Last-Modified");
        InputStream inputStream = null;
        if(!oldLastModified.equals(lastModified != null ? lastModified : "")){
        	settings.setStringsLastModified(lastModified != null ? lastModified : "");
        	inputStream = conn.getInputStream();
        }
    	return inputStream;
    }
    
}
