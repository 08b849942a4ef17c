/*
 * Static helpers that exchange network profiles with a server over HTTP, building URLs from
 * ServerHelper's prefix and sending them through HttpProcessor. Add, update and delete post a JSON
 * body. QueryRemoteProposal issues a GET and turns the returned JSON array into NetProfile objects
 * keyed by trimmed ID. QueryVersionUpdate returns the raw data string. Upload and download share
 * the "yyyy-MM-dd HH:mm:ss" time pattern, so update times round-trip at one-second precision.
 */
package com.tencent.qnet.profile;

import android.net.Uri;
import android.os.Message;
import android.util.Log;

import com.google.gson.JsonObject;
import com.tencent.qnet.common.HttpProcessor;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetGlobalDefine;
import com.tencent.qnet.global.ServerHelper;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.ui.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalNetProposal {
	/**
	 * When non-blank, this is trimmed and sent as an extra preSetUserName query parameter by
	 * QueryRemoteProposal.
	 */
	public static String preSetUserName = null;
	
	/**
	 * Returns true on every path, including a null profile and a caught exception, because the
	 * HTTP response code is never read.
	 */
	public static boolean AddProposalToServer(String rtxName, NetProfile profile2Upload)
	{
		if(profile2Upload == null)
		{
			return true;
		}
		String addProposalServerAddr = ServerHelper.getServerUrlPrefix() + "addproposal";
        try {
        	String sb_name = profile2Upload.Name;
	    	String sb_id= profile2Upload.ID;
	    	String sb_desc= profile2Upload.Desc;
	    	boolean isSelected = profile2Upload.Selected;
	    	boolean isPreset= profile2Upload.Preset;
	    	Date updateTime = profile2Upload.UpdateTime;
	    	// A null UpdateTime makes format throw, and the catch below absorbs it, so no request
	    	// is sent.
	    	String updateTimeString= (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(updateTime);
            JsonObject json = new JsonObject();
            json.addProperty("rtxName", rtxName);
            json.addProperty("profileName", sb_name);
            json.addProperty("profileGuid", sb_id);
            json.addProperty("profileDesc", sb_desc);
            // Flags go out as the strings "true"/"false", while QueryRemoteProposal reads the same
            // fields back as integers.
            json.addProperty("bSelectedProfile", String.valueOf(isSelected));
            json.addProperty("bPreSetProfile", String.valueOf(isPreset));
            json.addProperty("updateTime", updateTimeString);
            // Each parameter name from NetProfile.getSortedList becomes a top-level JSON property.
            // A parameter with a null value is logged and left out rather than stopping the
            // upload.
            List<String> profile_params = NetProfile.getSortedList();
            for(int i=0;i<profile_params.size();i++)
            {
            	String key = profile_params.get(i);
            	if(profile2Upload.getParamValue(key) != null)
            	{
            		json.addProperty(key, profile2Upload.getParamValue(key));
            	}
            	else
            	{
            		Log.e(GlobalSettings.LOG_TAG, "Error,Uninitialized Param:"+ key);
            	}
            }
            
            HttpProcessor.httpPost(addProposalServerAddr, json.toString());
        } catch (Exception e) {
            Log.e(GlobalSettings.LOG_TAG, "Exception When Add Profile To Server:" + e.getMessage());
        }
		
		return true;
	}
	
	/**
	 * Builds the same body as AddProposalToServer, but rtxName and every parameter value are
	 * URL-encoded first. Returns false for a null profile, and true only when the server answers
	 * 200.
	 */
	public static boolean UpdateProposalToServer(String rtxName,NetProfile profile2Upload)
	{
		if(profile2Upload == null)
		{
			return false;
		}
		String updateProposalServerAddr = ServerHelper.getServerUrlPrefix() + "updateproposal";
        try {
            String encodedRtxName = Uri.encode(rtxName);
        	String sb_name = profile2Upload.Name;
	    	String sb_id= profile2Upload.ID;
	    	String sb_desc= profile2Upload.Desc;
	    	boolean isSelected = profile2Upload.Selected;
	    	boolean isPreset= profile2Upload.Preset;
	    	Date updateTime = profile2Upload.UpdateTime;
	    	String updateTimeString= (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(updateTime);
            JsonObject json = new JsonObject();
            json.addProperty("rtxName", encodedRtxName);
            json.addProperty("profileName", sb_name);
            json.addProperty("profileGuid", sb_id);
            json.addProperty("profileDesc", sb_desc);
            json.addProperty("bSelectedProfile", String.valueOf(isSelected));
            json.addProperty("bPreSetProfile", String.valueOf(isPreset));
            json.addProperty("updateTime", updateTimeString);
            List<String> profile_params = NetProfile.getSortedList();
            for(int i=0;i<profile_params.size();i++)
            {
            	String key = profile_params.get(i);
            	if(profile2Upload.getParamValue(key) != null)
            	{
            		json.addProperty(key, Uri.encode(profile2Upload.getParamValue(key)));
            	}
            	else
            	{
            		Log.e(GlobalSettings.LOG_TAG, "Error,Uninitialized Param:"+ key);
            	}
            }
         	// Any other status, including a redirect or a caught exception, ends in false.
         	int respCode = HttpProcessor.httpPost(updateProposalServerAddr, json.toString());
         	if(respCode == 200)
         		return true;
        } catch (Exception e) {
            Log.e(GlobalSettings.LOG_TAG, "Exception When Add Profile To Server:" + e.getMessage());
        }
        return false;
	}
	
	/**
	 * A null or blank rtxName is rejected before any request is made. profileGuid is sent exactly
	 * as given.
	 */
	public static boolean DeleteProposalToServer(String rtxName,String profileGuid)
	{
		if(rtxName == null || rtxName.trim().equals(""))
		{
			return false;
		}
		boolean bProcSucess = false;
		String delProposalServerAddr = ServerHelper.getServerUrlPrefix() + "delproposal";
        try {
            JsonObject json = new JsonObject();
            json.addProperty("rtxName", rtxName);
            json.addProperty("profileGuid", profileGuid);
            int respCode = HttpProcessor.httpPost(delProposalServerAddr, json.toString());
            if(respCode == 200)
            {
            	bProcSucess = true;
            }
        } catch (Exception e) {
            Log.e(GlobalSettings.LOG_TAG, "Exception When Try To Get Del Url:" + e.getMessage());
        }
		return bProcSucess;
	}
	
	/**
	 * Returns an empty map both when the request fails and when the server has no profiles, so
	 * callers cannot tell these apart from the result alone.
	 */
	public static HashMap<String, NetProfile> QueryRemoteProposal(String rtxName)
	{
		HashMap<String, NetProfile> remote_proposals = new HashMap<String, NetProfile>();
		String getProposalServerAddr = ServerHelper.getServerUrlPrefix() + "getproposal" + "?";
        try {
        	// If encoding throws, the error is logged and the GET still goes out with the URL
        	// built so far.
        	getProposalServerAddr += ("rtxName" + "=" + Uri.encode(rtxName));
        	if(preSetUserName != null && !preSetUserName.trim().equals(""))
        	{
        		getProposalServerAddr += ("&" +"preSetUserName" + "=" + Uri.encode(preSetUserName.trim()));
        	}
        } catch (Exception e) {
            Log.e(GlobalSettings.LOG_TAG, "Exception When Try To Get Del Url:" + e.getMessage());
        }
        
		HashMap<String, String> netResponse = HttpProcessor.httpGet(getProposalServerAddr);
        String jsonString = "";
        // A response without a "state" key skips the failure notice, leaves jsonString empty, and
        // yields an empty map below.
        if(netResponse.containsKey("state")
        		)
        {
            if(netResponse.get("state") == null 
            		|| !netResponse.get("state").trim().equals(QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_SUCCESS.toString()))
            {
            	Log.e(GlobalSettings.LOG_TAG, "Failed To Get Http Response When Login");
            	//Notify the UI that loading failed
				Message notifyMsg = new Message();
				// The message type's ordinal goes in arg1 and the raw state text in obj. The
				// message is sent only if the main activity and its handler exist.
				notifyMsg.arg1 = QnetGlobalDefine.QnetMessageType.MS_NET_PROPOSAL_LOAD_FAILED.ordinal();
				notifyMsg.obj = netResponse.get("state");
				if(MainActivity.getMainActivity() != null 
						&& MainActivity.getMainActivity().m_profile_sync_handler != null)
				{
					MainActivity.getMainActivity().m_profile_sync_handler.sendMessage(notifyMsg);
				}
            	return remote_proposals;
            }
            jsonString = netResponse.get("data");
            if(jsonString == null)
            {
            	jsonString ="";
            }
        }
            
        if(jsonString == null || jsonString.trim().equals(""))
        {
        	return remote_proposals;
        }
        
        // Any exception aborts the rest of the array but keeps the entries already added. For
        // example, with three elements where the second lacks a field, the map holds only the
        // first.
        try{
        	JSONArray jRoot = new JSONArray(jsonString);
        	
        	for(int i=0;i<jRoot.length();i++)
        	{
	        	JSONObject proposal = jRoot.getJSONObject(i);
	        	NetProfile new_profile = NetProfile.createNew();
	        	
	        	// Flags arrive as JSON integers, and any nonzero value means true. A value that is
	        	// not an Integer throws ClassCastException here and ends the loop.
	        	new_profile.Selected = 0 != (Integer)proposal.get("bSelectedProfile");
	        	new_profile.Name = (String)proposal.get("profileName");
	        	new_profile.Preset = 0 != (Integer)proposal.get("bPreSetProfile");
	        	new_profile.UpdateTime =(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse((String)proposal.get("updateTime"));
	        	new_profile.ID = (String)proposal.get("profileGuid");
	        	new_profile.Desc = (String)proposal.get("profileDesc");
	        	
	        	List<String> intParams = NetProfile.getSortedList();
	        	for(int j=0;j<intParams.size();j++)
	        	{
	        		String paramName = intParams.get(j);
	        		// Every parameter in the sorted list must be present as an integer. A missing
	        		// key makes get throw JSONException, which drops this and all later elements.
	        		int paramValue = (Integer)proposal.get(paramName);
	        		new_profile.setParamIntValue(paramName, paramValue);
	        	}
	        	
	        	// Duplicate IDs, compared after trimming, keep the first profile seen.
	        	if(!remote_proposals.containsKey(new_profile.ID.trim()))
	        	{
	        		remote_proposals.put(new_profile.ID.trim(), new_profile);
	        	}
        	}
        }
        catch(Exception e)
        {
        	Log.e(GlobalSettings.LOG_TAG, "Exception When Convert JSon String To Json : " +e.getMessage());
        }
        
     return remote_proposals;
	}
	
	/**
	 * Returns the response's data string only when state equals the success value. It returns null
	 * on any other state, on missing data, and also when the response has no "state" key, since
	 * jsonString starts as null.
	 */
	public static String QueryVersionUpdate(String myVersion)
	{
		String getReleaseLogAddr = ServerHelper.getServerUrlPrefix() + "getreleaselog" + "?";
        getReleaseLogAddr += ("version" + "=" + Uri.encode(myVersion));
        
		HashMap<String, String> netResponse = HttpProcessor.httpGet(getReleaseLogAddr,true);
        String jsonString = null;
        if(netResponse.containsKey("state")
        		)
        {
            if(netResponse.get("state") == null 
            		|| !netResponse.get("state").trim().equals(QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_SUCCESS.toString()))
            {
            	Log.e(GlobalSettings.LOG_TAG, "Failed To Get Http Response When Login");
            	return null;
            }
            jsonString = netResponse.get("data");
            if(jsonString == null)
            {
            	return null;
            }
        }
        
       return jsonString;
	}
	
}
