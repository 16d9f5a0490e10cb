/*
 * Receives a file through the launch intent's URI, looks up its display name and acts by
 * extension. For .zihome, .ziconfig and .json files, onCreate loads one of four device-profile
 * files from zwavedefs into jsonData. importZihomeData then hands each imported product to
 * mergeDevice, which edits jsonData in place and sets mergedChanged and the counters that onCreate
 * reports before it writes jsonData back. The .ota and .hex files, and a .zdat with one accepted
 * name, are copied or deleted by saveOrDeleteFile. A "_DELETE_" marker in the name deletes the
 * target instead. The activity always finishes at the end of onCreate.
 */
package com.zaltenor.zihome.service;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens .zihome/.ziconfig/.json attachments to merge ZWAVE device profiles,
 * and stores .ota/.hex/.zdat attachments.
 */
public class OpenExtensionFile_zihome_ota extends Activity {
	/**
	 * Set at the start of onCreate; the static helpers reach the content resolver through it, so
	 * they only work after onCreate has set it.
	 */
	public static Context appContext;
	    protected static final char[] HEX_DIGITS = 
	    	       "0123456789ABCDEF".toCharArray();

	/**
	 * Built in onCreate from the external storage path, each ending in "/", so file names are
	 * appended directly.
	 */
	String baseDir ;
	String zwaveDefsDir;
	String zwaveUpgradesDir;
	
/**
 * Profile data of the target file, loaded by onCreate before any merge; an empty object when the
 * file is missing or does not parse.
 */
JSONObject  jsonData=null;
/**
 * Set by mergeDevice on every change to jsonData; onCreate writes the file only when it is true.
 */
boolean mergedChanged=false;
boolean busy = false;
/**
 * Counters filled by mergeDevice and shown in the summary message.
 */
int newManufacturerCount=0;
int newDeviceCount=0;
int updatedDeviceCount=0;
int unchangedDeviceCount=0;
int errorCount=0;
/**
 * Result codes of mergeDevice; importZihomeData skips a manufacturer's remaining products on
 * statusManufacturerAdded and ends the whole import on statusStop.
 */
int statusUnchanged=5;
int statusUpdated=4;
int statusAdded=3;
int statusManufacturerAdded=2;
int statusStop=1;
int statusNone=0;
String currentFilePath=null;


/**
 * Target names in zwavedefs; the default is the user patches file, and markers in the attachment
 * name pick one of the others.
 */
String userPatchesFileName = "user_patches.json";
String extraFileName = "manufacturer_specific.extra.json";
String mainFileName = "manufacturer_specific.json";
String genuineFileName = "genuine_patches.json";


/**
 * Finds the manufacturer in jsonData by _id, then its product by _type and _id, and updates _name
 * and _ziconfig when they differ. Returns statusUpdated or statusUnchanged for a found product,
 * statusAdded when the product is appended, and statusManufacturerAdded when the whole
 * manufacturerObject is appended. Any JSONException puts importedData in place of jsonData and
 * returns statusStop.
 */
private int mergeDevice(JSONObject importedData,JSONObject manufacturerObject,JSONObject  devicenewObject,String newDeviceName,String newDeviceManufacturerId,String newDeviceType,String newDeviceId){
		int returnValue =statusNone;
		try {
			Log.d("Zihome","try_to_inject_this_device: "+newDeviceName+" : "+devicenewObject.toString(3));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String id ;
		String productId ;
		String productType ;
	     int manufacturerIdValue;
		boolean match_manufacturer = false;
		String name="";
		String deviceName;
		String deviceconfig;
		String deviceconfigNew;
	    JSONArray manufacturers=null;
			    try {
	    // getJSONObject throws when the key is absent, so an empty jsonData (a new or unparsable
	    // target) goes to the catch below, and the whole import becomes the file's content.
	    JSONObject jsonManufacturerSpecificData = jsonData.getJSONObject("ManufacturerSpecificData");
	    if (jsonManufacturerSpecificData==null)
	    {
		     manufacturers = jsonData.getJSONArray("Manufacturer");
	    }
	    else
	    {
		     manufacturers = jsonManufacturerSpecificData.getJSONArray("Manufacturer");
	    }
	    if (manufacturers==null)
	    {
	       showMessage("Unknown structure of embedded file "+userPatchesFileName+".");
	       finish();
	        return statusNone;
	    }
	    int manufacturerCount = manufacturers.length();
			    int i;
				for (i = 0; i < manufacturerCount; i++) {
				JSONObject storedManufacturer = manufacturers.getJSONObject(i);
				id =storedManufacturer.getString("_id");
				// Ids compare as hex numbers, so "0086" and "86" both give 134 and match.
				manufacturerIdValue = hexStringToInt(id);
				if (manufacturerIdValue == hexStringToInt(newDeviceManufacturerId))
				{
					match_manufacturer = true;
					name = storedManufacturer.getString("_name");
					Log.d("Zihome","manufacturer "+name+"  found in database");
				}
				else
				{
					match_manufacturer = false;
				}
				if (match_manufacturer)
				{
					JSONArray all_devices=null;
					try
					{
						// Product may be an array or one object; for one object this throws,
						// all_devices stays null and productCount is 1, so the loop below runs
						// once to convert it.
						all_devices = storedManufacturer.getJSONArray("Product"); // On essaie d'abord en supposant qu'il est déjà de type tableau
					}
					catch (JSONException eproduct)
					{
						//echec : On va essayer une autre fois en supposant un objet seul dans le cas ou c'est un objet seul attaché à Manufacturer.
						Log.d("Zihome","SINGLETON ! error no ARRAY of product for id= "+id+" name "+name);
					}
						int productCount ;
						if (all_devices==null)
							productCount=1;
						else
						{	
							productCount=all_devices.length();
						}
				     	Log.d("Zihome","scan on already embedded"+productCount+" devices(s) of  "+name );
						int j,start=0;
						for (j = start; j < productCount; j++) {
							// A lone product is wrapped into a one-element array so the indexed
							// read below and later appends work on an array.
							if (all_devices==null)
							{
								// Produit seul : on le remplace par un tableau contenant ce produit
								try {
									JSONObject single_device = storedManufacturer.getJSONObject("Product");
									if (single_device!=null) {
										storedManufacturer.remove("Product");
										all_devices  = new JSONArray();
										all_devices.put(single_device);
										storedManufacturer.put("Product", all_devices);
										}
								} catch (JSONException edevice) {
									// With no Product at all, this iteration is skipped and
									// returnValue stays statusNone, so the new device is appended
									// below.
									Log.d("Zihome",">>try to inject no existing device of  "+name);
									Log.d("Zihome"," error:"+edevice);
									continue;
								}
							}
							JSONObject device =null;
							try {
									device = all_devices.getJSONObject(j);
								} catch (JSONException edevice) {
									Log.d("Zihome"," No device for "+name);
									Log.d("Zihome"," error:"+edevice);
				            		
								}
							if (device!=null)
							{
								productType = device.getString("_type");
								productId = device.getString("_id");
								// A product matches only when both type and id match as hex
								// values.
								if (hexStringToInt(productType)==hexStringToInt(newDeviceType) && hexStringToInt(productId) ==hexStringToInt(newDeviceId)){
									deviceName="";
									try {
										deviceName = device.getString("_name"); 
									} catch (JSONException  r) {
									}
									deviceconfig = "";
									Log.d("Zihome","device "+deviceName+"  found in database");
									try {
										deviceconfig = device.getString("_ziconfig");
									} catch (JSONException el) {
										// l'attribut n'existe pas
										deviceconfig = "";
									}
									deviceconfigNew = "";
									try {
										deviceconfigNew = devicenewObject.getString("_ziconfig");
									} catch (JSONException eln) {
										// l'attribut n'existe pas
										deviceconfigNew = "";
									}

					        		Log.d("Zihome","device id= "+productId+" name= "+deviceName+" deviceconfig= "+deviceconfig);
								
					        		boolean device_updated =false;
					        		// The new device must carry _name; without it getString throws
					        		// and the merge ends in statusStop.
					        		if (deviceName.equals(devicenewObject.getString("_name")) == false)
					        		{
						        		Log.d("Zihome","Update _name");
						        		device.put("_name",devicenewObject.getString("_name"));
						        		device_updated =true;
					        		}

					        		// A missing _ziconfig counts as "" on either side, so a stored
					        		// "abc" with no config in the new device is replaced by "".
					        		if (deviceconfig.equals(deviceconfigNew) == false)
					        		{
						        		Log.d("Zihome","Update _ziconfig");
						        		device.put("_ziconfig",deviceconfigNew);
						        		device_updated =true;
					        		}
					        		
					        		if (device_updated)
					        		{
						        		Log.d("Zihome","device update");
										mergedChanged =true;
										returnValue = statusUpdated;
										updatedDeviceCount++;
					        		}
					        		else
					        		{
										unchangedDeviceCount++;
						        		Log.d("Zihome","device update not useful");
										returnValue = statusUnchanged;
					        		}
							
									
									// Only the first matching product is merged.
									break; // c'est ok on a mis à jour. on vient poser !
								}
							}
						}
						// on a scanné tous les devices du manufacturer et pas trouvé.
						if (returnValue==statusNone)
						{
							//ici, valid traitement d'un nouveau device.
							Log.d("Zihome","device not found in database");
							Log.d("Zihome","Put Product");
							// accumulate stores the product alone when the stored manufacturer has
							// no Product. Otherwise it turns Product into an array or appends to it.
							storedManufacturer.accumulate("Product", devicenewObject);
							// Reached only when no product of this manufacturer matched.
							newDeviceCount++;
		            		if (returnValue != statusUnchanged ) // Cela veut dire que l'on a fait au moins un accumulate
		            		{
				        		//ASAP : On notifie tout de suite file needs to be saved
								mergedChanged =true;
		            		}

							returnValue=statusAdded;
							break;//nouveau device on le rajoute puis on vient claquer la porte !
						}
						
				}
				}
				// Still statusNone after all manufacturers means no _id matched, so the imported
				// manufacturer is added with all its products.
				if (returnValue==statusNone){
					Log.d("Zihome","Manufacturer not found in database");
					Log.d("Zihome","Put Manufacturer");
		    	    if (jsonManufacturerSpecificData!=null)
		    	    {
		    	    	jsonManufacturerSpecificData.accumulate("Manufacturer", manufacturerObject);
		    		}
		    	    else
		    	    {
		    	    	jsonData.accumulate("Manufacturer", manufacturerObject);
		    	    }
		    	    
		    		//ASAP:On notifie tout de suite puisque file has been updated
					mergedChanged =true;
					returnValue=statusManufacturerAdded;
					newManufacturerCount++;
				}
			    Log.d("Zihome","---------------------- END OF SCAN PHASE ----------------------------");
			} catch (JSONException e) {
                // A ce moment, probablement un soucis de formatage du fichier.
                // On recree donc tout de zero...
        		jsonData = importedData;
				// A non-zero errorCount makes onCreate show the new-file message instead of the
				// counters.
				mergedChanged =true;
				errorCount++;
				returnValue=statusStop;
			}			
		return returnValue;
}

    /**
     * Appends "\n" after every line, the last one included; an empty stream gives "". The reader
     * is closed on success only.
     */
    private static String readStream(InputStream is) throws Exception {
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = rd.readLine()) != null) {
            sb.append(line).append("\n");
        }
        rd.close();
        
        return sb.toString();
    }

/**
 * Reads a content URI as text and merges each product of each imported manufacturer into jsonData.
 * Other schemes leave streamLoaded false and nothing is imported.
 */
private void importZihomeData( Uri u )
{
	boolean streamLoaded = false;
	String ziConfig="";
	String scheme = u.getScheme();
	if(ContentResolver.SCHEME_CONTENT.equals(scheme)){
	    try {
	    	InputStream inputStream = appContext.getContentResolver().openInputStream(u);
	        if (inputStream != null) {
	            StringBuffer result = new StringBuffer();
	            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
	            String line;
	            if (inputStream!=null)
	            {
	            while ((line = r.readLine()) != null) {
	                result.append(line+"\n");
	            }
	            }
	            inputStream.close();
	            streamLoaded=true;
	            ziConfig = result.toString();
	        }
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
	}

	if (streamLoaded)
	{
		try {
		JSONObject importedData = new JSONObject(ziConfig);
		
		JSONArray manufacturers=null;
	    // The import must have a ManufacturerSpecificData object; otherwise this throws and the
	    // error message below is shown.
	    JSONObject jsonManufacturerSpecificData = importedData.getJSONObject("ManufacturerSpecificData");
	    if (jsonManufacturerSpecificData==null)
	    {
		     manufacturers = importedData.getJSONArray("Manufacturer");
	    }
	    else
	    {
		     manufacturers = jsonManufacturerSpecificData.getJSONArray("Manufacturer");
	    }
	    
	    if (manufacturers != null)
	    {
	    int manufacturerCount = manufacturers.length();
         
				int i;
			    Log.d("Zihome","---------------------- SCAN PHASE ----------------------------");
				String id ;
				String productId ;
				String productType ;
				String name;
				String deviceName;
				String deviceconfig;
				JSONArray all_devices;
				int returnValue = statusNone;
				// recherche si ce device est déjà connu. En faisant un scan sur toute la base de données pour être exhaustif
				for (i = 0; i < manufacturerCount; i++) {
					// A manufacturer without _id or _name throws to the outer catch and ends the
					// import; merges already done stay in jsonData.
					JSONObject manufacturer = manufacturers.getJSONObject(i);
					id =manufacturer.getString("_id");
					name = manufacturer.getString("_name");
					all_devices=null;
					int productCount=0;
					boolean singleton = false;
					try
					{
						all_devices = manufacturer.getJSONArray("Product"); // On essaie d'abord en supposant qu'il est déjà de type tableau
						productCount=all_devices.length();
					}
					catch (JSONException eproduct)
					{
						//echec : On va essayer une autre fois en supposant un objet seul dans le cas ou c'est un objet seul attaché à Manufacturer.
						Log.d("Zihome","SINGLETON ! error not table of product for id= "+id+" name "+name);
						Log.d("Zihome"," error: "+eproduct);
						singleton = true;
						all_devices = null;
						// One product object is read once through getJSONObject instead of by
						// index.
						productCount=1; // j'ai un objet seul ici de type JSONObject
					}
						int j,start=0;
				     	Log.d("Zihome","Importation on "+productCount+" devices(s) by "+name );
						for (j = start; j < productCount; j++) {
							JSONObject device = null;
							if (singleton)
							{
								try
								{
									device = manufacturer.getJSONObject("Product");
								}
								catch (JSONException eproduct)
								{
									Log.d("Zihome","!!no product for "+name);
									Log.d("Zihome"," error: "+eproduct);
								}
							}
							else
							{
							try {
									device = all_devices.getJSONObject(j);
								} catch (JSONException edevice) {
									Log.d("Zihome"," syntax error manufacturer "+name);
									Log.d("Zihome"," error: "+edevice);
				            		
								}
							}
							if (device != null)
							{
								productType = device.getString("_type");
								productId = device.getString("_id");
								deviceName = device.getString("_name");
								deviceconfig = "";
								try {
									deviceconfig = device.getString("_ziconfig");
								} catch (JSONException el) {
									// l'attribut n'existe pas
									deviceconfig = "";
								}
								Log.d("Zihome","device id= "+productId+" name= "+deviceName+" deviceconfig= "+deviceconfig);
								// importedData is handed over so mergeDevice can put the whole import in
								// place of jsonData on error.
								returnValue = mergeDevice(importedData,manufacturer,device,deviceName,id,productType,productId);
				
								//ICI LE MERGE est fait
	
			            		if (returnValue==statusManufacturerAdded || returnValue==statusStop)
			            			{
			            				// After statusManufacturerAdded, this manufacturer's
			            				// remaining products are already in jsonData with it.
			            				break; // abandon car nouveau manufacturer trouvé ou bien evenement grave dans merge !
			            			}
			            		}
						}
		        		// jsonData is now the whole import, so later merges would only compare it
		        		// with itself.
		        		if (returnValue==statusStop )
		        			break; // abandon car on a trouvé un device gênant !
				}
			    Log.d("Zihome","---------------------- END OF SCAN PHASE ----------------------------");
	    }
	    else
	    {
			showMessage("json syntax error (Manufacturer tag?) of .zihome file body !\nSorry, importation is canceled.");
	    }
		} catch (JSONException e) {
			showMessage("Error in .zihome file !\nSorry, importation is canceled.");
		  	 e.printStackTrace();
		}
	}
}


/**
 * Closes both streams. Returns false when the copy failed, so callers can tell a partial copy
 * from a full one.
 */
private static boolean copyStream(InputStream is, OutputStream os)
{
    try
    {
        // Copies in 1024-byte chunks until read returns -1.
        byte[] buffer = new byte[1024]; 
        int len;          
        while ((len = is.read(buffer)) != -1)
        {
            os.write(buffer, 0, len);
        }
        is.close();
        os.flush();
        os.close();
        return true;
    }
    catch (Exception e)
    {
        Log.e("Zihome", "copy error: "+e);
        try { is.close(); } catch (IOException c) { }
        try { os.close(); } catch (IOException c) { }
        return false;
    }
}

private void showMessage(final String message) {
		// Runs ShowMessageTask on the UI thread, so it can be called from any thread.
		runOnUiThread(new ShowMessageTask(this,message));
	}


/**
 * Path is baseDir plus the name. A name with "_DELETE_" loses the marker and deletes that file, so
 * "fw_DELETE_.ota" deletes "fw.ota". Otherwise the URI content is copied there. Names that resolve
 * outside baseDir are rejected in both cases.
 */
private void saveOrDeleteFile(String baseDir,String imported_file_name, Uri sourceUri)
{
boolean copy_status=false;
		currentFilePath =baseDir+imported_file_name;
		Log.d("Zihome","Saving file to :"+currentFilePath);
		if (imported_file_name!=null && imported_file_name.contains("_DELETE_"))
		{
			imported_file_name = imported_file_name.replace("_DELETE_","");
			currentFilePath=baseDir+imported_file_name;
			if (!isInsideDir(baseDir, currentFilePath))
			{
				showMessage("Zihome:"+imported_file_name+" is not recognized and rejected !");
				finish();
				return;
			}
			File fileToDelete;
			fileToDelete = new File(currentFilePath);
	    	if (fileToDelete.exists())
	    	{
	    		if (fileToDelete.delete())
	    			showMessage("Zihome:"+imported_file_name+" has been deleted !");
	    		else
	    			showMessage("Zihome:Error during "+imported_file_name+" deletion  !");
	    	}
	    	else
	    	{
	    		showMessage("Zihome:"+imported_file_name+" not found !");
	    	}
			finish();
		}
		else
		{
			// A copy that is not attempted leaves copy_status false and reports "not done".
			if (sourceUri !=null && isInsideDir(baseDir, currentFilePath))
			{
				this.getIntent().setData(null);
	    		copy_status = copyUriToFile(sourceUri, currentFilePath);
			}
			if (copy_status)
				showMessage("saving  file "+imported_file_name+" done");
			else
				showMessage("saving  file "+imported_file_name+" not done");
		}
}


/**
 * Canonical paths resolve ".." and links; the trailing separator keeps "/x/zihome2/f" from passing
 * for base "/x/zihome". The base itself does not count as inside, and an IOException gives false.
 */
private static boolean isInsideDir(String dir, String filePath) {
	try {
		String base = new File(dir).getCanonicalPath();
		String target = new File(filePath).getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	} catch (IOException e) {
		return false;
	}
}

/**
 * Only content URIs are copied; any other scheme returns true without writing. A failed copy
 * deletes the partial file, and a null stream gives false.
 */
private static boolean copyUriToFile(Uri uriWithContents, String targetFilePath) {
	boolean copied = false;
	File fileForCopy=new File(targetFilePath);
    String scheme = uriWithContents.getScheme();
        if (ContentResolver.SCHEME_CONTENT.equals(scheme))
        {
            InputStream uriStream;
			try {
				uriStream = appContext.getContentResolver().openInputStream(uriWithContents);
	            if (uriStream==null)
	            {
	            	return copied;
	            }
	            else
	            {
	    			try {
	        			copied= copyStream(uriStream, new FileOutputStream(fileForCopy));
	        			if (!copied)
	        				fileForCopy.delete();
					} catch (FileNotFoundException e) {
						if (fileForCopy.exists())
						{
							fileForCopy.delete();
						}
						e.printStackTrace();
						// copyStream never received the stream here, so it is closed in this
						// handler.
						uriStream.close();
	    			}
	    		}
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        else
        	copied = true;
	return copied;
}

 /**
  * Parses base 16 with no "0x" prefix, so "1A" gives 26. Unparsable, null or out-of-range input
  * such as "FFFFFFFF" gives 0, so two such ids match each other.
  */
 static private int hexStringToInt(String hex)
 {
		int result;
		try
		{
			result =  Integer.parseInt(hex, 16);
		}
		catch (NumberFormatException e) 
		{
			result =0;
			Log.e("Zihome","error hexStringToInt ("+hex+")");
		}
		return result;
 }
 
 /**
  * Reads only the first row. A missing column or an empty result yields "", since the lookup then
  * throws inside the try. No URI or no cursor yields "" too.
  */
 private static String queryColumnValue(Uri uri_content, String column) {
	String result="";
	if (uri_content==null)
		return result;
	// Asks only for the requested column, over all rows of the URI.
	final Cursor cursor = 
	appContext.getContentResolver().query(uri_content,
		new String[] { column }, null, null, null);
	if (cursor==null)
		return result;
	cursor.moveToFirst();
	try {
		result = cursor.getString(cursor.getColumnIndexOrThrow(column));
		} catch (Exception e) 
			{
				// catches exception for no column and returns the empty string
			}
		cursor.close();
		return result;
	}

/**
 * Returns null when the file is missing or cannot be read; onCreate treats null as a new file.
 */
static private String readFileText(String targetFilePath) 
{
	String file_str=null;
  	File zwaveFile = new File(targetFilePath);
  	try {
		FileInputStream in=new FileInputStream(zwaveFile);
        file_str = readStream(in) ;
        in.close();
	} catch (FileNotFoundException e) {
        Log.d("Zihome","File NOT Found"+targetFilePath);
	} catch (Exception e) {
		e.printStackTrace();
	}
return file_str;
}
 
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the name lookup, which uses appContext.
        appContext = this;

        Log.d("Zihome ","---OpenExtensionFile zihome/ota/hex!");
        
        String sdcardPath = Environment.getExternalStorageDirectory().getPath();
        baseDir = sdcardPath+"/data/data/zihome/";
        zwaveDefsDir = baseDir+"zwavedefs/";
        zwaveUpgradesDir = baseDir+"zwaveupgrades/";

	 	Log.d("Zihome","---------------------- READ  EMBEDDED DESTINATION USER FILE IN PLACE ----------------------------");
 	  	Intent intent = getIntent();
 	  	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 	  	intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri receivedUri = intent.getData();
        
		// Each lookup runs only while the name is still empty; queryColumnValue returns "" on
		// failure, so display_name is never null here.
		String display_name="";
        if (display_name.isEmpty())
        {
            display_name=queryColumnValue(receivedUri,OpenableColumns.DISPLAY_NAME);
		}
		if (display_name.isEmpty())
		{
			display_name=queryColumnValue(receivedUri,MediaStore.MediaColumns.DISPLAY_NAME);
		}
		if (display_name.isEmpty())
		{
			display_name=queryColumnValue(receivedUri,OpenableColumns.DISPLAY_NAME);
		}
		String extension = null;
		if (display_name != null)
		{
			// The extension is taken after the last dot, so "fw.v2.ota" gives "ota". A name
			// without a dot leaves extension null and ends in the cannot-be-retrieved message.
			int i = display_name.lastIndexOf(".");
			if (i >= 0 && display_name.length() >= 5) { // a file with ".abc" as name is rejected.
			    extension = display_name.substring(i+1,display_name.length());
			}
		}
		if (extension !=null)
		{
		  	Log.d("Zihome","File name of attachement :"+display_name+"   extension="+extension);
		  	// Matching is case-sensitive, so "ZIHOME" is rejected.
		  	if (extension.equals("zihome") ||extension.equals("ziconfig") || extension.equals("json"))
		  	{
		  		String targetFilePath="";
		  		String destFileName =userPatchesFileName;
		  		if (display_name !=null)
		  		{
		  			// Checked in order with the last match winning, so a name with both TO_EXTRA
		  			// and TO_MAIN targets the main file.
		  			if (display_name.contains("TO_EXTRA"))
		  			{
		  				destFileName=extraFileName;
		  			}
		  			if (display_name.contains("TO_GENUINE"))
		  			{
		  				destFileName=genuineFileName;
		  			}
		  			if (display_name.contains("TO_MAIN"))
		  			{
		  				destFileName=mainFileName;
		  			}
		  		}
		  		currentFilePath=zwaveDefsDir+destFileName;
		  		targetFilePath=currentFilePath;
		  		boolean delete_done = false;
		  		if (display_name !=null)
		  		{
		  			// Deleting skips the import, the summary and the write below.
		  			if  (display_name.contains("_DELETE_"))
		  			{
		  				File fileToDelete;
		  				fileToDelete = new File(targetFilePath);
	    	    		if (fileToDelete.exists())
	    	    		{
	    	    			if (fileToDelete.delete())
	    	    				showMessage("Zihome:"+destFileName+" has been deleted !");
	    	    			else
	    		    			showMessage("Zihome:Error during "+destFileName+" deletion  !");
	    	    		}
	    	    		else
	    	    		{
    		    			showMessage("Zihome:"+destFileName+" not found !");
	    	    		}
	    	    		delete_done=true;
		  			}
		  		}
		  		if (delete_done==false)
		  		{
		  			String file_str=readFileText(targetFilePath);
		  			if (file_str==null)
		  			{
		  				Log.d("Zihome ","---file_str ==> new file !");
		  				jsonData = new JSONObject();
		  				file_str="New!";
	        		}
		  			else
	        		{
		  				try {
							// An unparsable file becomes an empty object, so mergeDevice then
							// replaces it with the whole import.
							jsonData = new JSONObject(file_str);
						} catch (JSONException ejson) {
							Log.d("Zihome ","---file_str ==> new file !");
							jsonData = new JSONObject();
						}
	        		}
		  			Log.d("Zihome","Current file body :" +file_str);
		    		showMessage("Zihome: Open .zihome attachment\nto update embedded file : "+destFileName+" !");
		    		if (receivedUri != null)
		    		{
			    		this.getIntent().setData(null);
		    			try {
		    				// importZihomeData handles JSON errors itself; anything else thrown
		    				// aborts here before the save, and the merged data is discarded.
		    				importZihomeData(receivedUri);
						} catch (Exception e) {
			    			showMessage("Zihome: .zihome file extension processing aborted !");
							Log.d("Zihome", "error importData:"+e);
			    			finish();
			    			return;
			    		}
					}
		    		
                    String title_activity = appContext.getResources().getString(R.string.title_activity_zihome_file_importation);
                        	// A non-zero count means the import replaced jsonData whole, so the
                        	// counters are not shown.
                        	if (errorCount!=0)
                        	{
            			    	showMessage(title_activity+":\nNew user file of ZWAVE devices profiles has been loaded !");
                            }
                        	else
                        	{
                        		String message = title_activity+
                        				"\nNew Manufacturers (with new devices inside)="+newManufacturerCount+
                        				"\nNew devices of known manufacters="+newDeviceCount+
                        				"\nEffective Devices Updates="+updatedDeviceCount+
                        				"\nAlready Updated Devices (not modified)="+unchangedDeviceCount;
            			    	showMessage(message);
            			    	showMessage(message);
            			    	showMessage(message);
                        	}
                String mergedObjectToSave="";
        		if (mergedChanged==true)
        		{
        			if (mergedChanged)
        			{
        				Log.d("Zihome","mergedObjectToSave="+mergedChanged);
        				try {
							// Indented by three spaces; the FileWriter then overwrites the whole
							// file. The directory is not created here, so a missing zwavedefs ends
							// in the not-done message.
							mergedObjectToSave = jsonData.toString(3);
	        				Log.d("Zihome","mergedObject is\n="+mergedObjectToSave);
							String targetFileName=destFileName;
							String targetDir = zwaveDefsDir;
							String str=mergedObjectToSave;
					        Log.d("Zihome","Write File "+targetDir+targetFileName+" to Disk. Len= "+ str.length());
							FileWriter fw;
							try {
								fw = new FileWriter(new File(targetDir, targetFileName));
								fw.write(str);
								fw.close();
							} catch (IOException e) {
								e.printStackTrace();
								showMessage(title_activity+":\nData saving of file "+destFileName+" is not done !");
								finish();
								return;
							}		        			
							
							showMessage(title_activity+":\nData saving of file "+destFileName+" is done...");
                            // Only the wording differs: a non-null session is taken to mean the
                            // app is running and needs a restart.
                            if (ZihomeServiceMainActivity.zibaseSession!=null)
                            {
                            	showMessage( "INFO : Zihome is currently running."+
                        "\nRestart Zihome to take into account ZWAVE devices descriptors database update.");
                            }
                            else
                            {
                            	showMessage("INFO : Zihome is currently not launched."+
                                "\nStart Zihome to take into account ZWAVE devices descriptors database update.");
                            }
        			} catch (JSONException e) {
	        			e.printStackTrace();
					}
        			}
        		}
        		else
        		{
        			showMessage(title_activity+":\nNo data saving of file "+destFileName+" is needed.");
        		}
        		
		  	}
		  	}
		  	else if (extension.equals("ota") ||extension.equals("hex") )
			  	{
					// Stored in zwaveupgrades under the attachment's own display name.
					saveOrDeleteFile(zwaveUpgradesDir,display_name, receivedUri);
			  	}
		  		else if (extension.equals("zdat"))
			  	{
			  		// A .zdat is accepted only when its name contains this string, and it is
			  		// stored in baseDir.
			  		if (display_name.contains("zodiaconfigzwave.zdat")) 
			  		{
		  				saveOrDeleteFile(baseDir,display_name, receivedUri);
			  		}
			  		else
			  		{
			  			showMessage("Zihome:"+display_name+" is not recognized and rejected !");
			  		}
				}
  			else
  			{
				showMessage("Zihome:"+display_name+" is not recognized and rejected !");
  			}
		}
	    else
	    {
			showMessage("Zihome:extension file cannot be retrieved !");
	    }
		// Every branch ends here; saveOrDeleteFile copies synchronously, so the copy is over
		// before this runs.
		finish();
	}
}
