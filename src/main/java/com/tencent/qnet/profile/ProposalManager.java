/*
 * Singleton that keeps the user's network profiles in a map keyed by ID. The map is filled from
 * the local XML cache (LoadLocalProposal) and from the server on a background thread
 * (DownLoadMyProposals), and a profile with a strictly newer UpdateTime replaces an older one.
 * Edits, adds and deletes change the map, rewrite the whole cache through XmlService, then start a
 * thread that pushes the change to the server. getProfileList gives the UI names in newest-first
 * order and records the selected position that OnSelectedProfileChanged relies on. Clear resets
 * state and drops the singleton.
 */
package com.tencent.qnet.profile;

import android.os.Message;
import android.util.Log;

import com.tencent.qnet.common.XmlService;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetGlobalDefine;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.ui.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProposalManager {
	/**
	 * The list from the last getProfileList call. Because GetProposal returns the map's own
	 * objects, these are the same instances stored in myProposalMap.
	 */
	private List<NetProfile> profileList;
	// Written by the download thread while the UI thread reads and edits it.
	private volatile Map<String, NetProfile> myProposalMap;

	/**
	 * Position in profileList of the last profile flagged Selected. It keeps its old value,
	 * starting at 0, when no profile is selected.
	 */
	private int SelectedIndex;
	private volatile boolean bLoadLocalProposal = false;
	private volatile boolean bDownLoadProposalComplete = false;
	private volatile boolean bDownLoadingProposal = false;
    /**
     * Once non-blank, only Clear can replace it. A blank value makes add and delete skip the cache
     * write and the server call, and makes downloads skip entirely.
     */
    String proposalUser;

	private XmlService xmlParser = null;
	private static ProposalManager proposalManager;
	
	/**
	 * Starts true. When false, DownLoadMyProposals marks itself complete without a request, and
	 * add/delete skip the server. EditProposal follows its own bSynRemote flag instead.
	 */
	private boolean bSynMode = true;
	
	public boolean isbSynMode() {
		return bSynMode;
	}

	private ProposalManager(){
        if (xmlParser == null)
            xmlParser = new XmlService();
	}

	/**
	 * Created lazily. After Clear nulls the field, the next call builds a fresh manager with a new
	 * XmlService.
	 */
	public static ProposalManager GetInstance() {
        if (proposalManager == null)
            proposalManager = new ProposalManager();
        return proposalManager;
	}
	
	/**
	 * Returns null rather than an empty list when there are no profiles. If several profiles are
	 * Selected, the last one wins; Selected flags at positions 1 and 3 leave SelectedIndex at 3.
	 */
	public List<String> getProfileList() {
		List<String> names = null;
		if(profileList != null)
			profileList.clear();
		profileList = GetProposal();
		if(profileList != null && profileList.size()>0)
        {
			int size = profileList.size();	
            names = new ArrayList<String>();
            for (int i = 0; i < size; i++) {
                names.add(profileList.get(i).Name);
                if(profileList.get(i).Selected)
                	SelectedIndex = i;
            }
        }
		return names;
	}
	
	public int GetSelectedProfileIndex()
	{
		return SelectedIndex;
	}
	
	/**
	 * profileIndex is an index into the list from the last getProfileList() call. Nothing happens if
	 * it equals the current index or if either index is out of range.
	 */
	public void OnSelectedProfileChanged(int profileIndex,boolean fwUpdate)
	{
		if(profileIndex == SelectedIndex || profileList == null)
		{
			return;
		}
		if(profileIndex < 0 || profileIndex >= profileList.size())
		{
			return;
		}
		if(SelectedIndex < 0 || SelectedIndex >= profileList.size())
		{
			return;
		}
		// These objects are the map's own values, so the flag changes already reach myProposalMap.
		// The puts below re-store only entries whose key is present.
		NetProfile profileOld = profileList.get(SelectedIndex);
		profileOld.Selected = false;
		NetProfile profileNew = profileList.get(profileIndex);
		profileNew.Selected = true;
		
		final String selectedID = profileNew.ID;
		
		//Update Cached Map
        if(myProposalMap != null)
		{
			if(myProposalMap.containsKey(profileOld.ID))
			{
				myProposalMap.put(profileOld.ID, profileOld);
			}
			if(myProposalMap.containsKey(profileNew.ID))
			{
				myProposalMap.put(profileNew.ID, profileNew);
			}
		}
		
		// The UI callback is queued on the UI thread, and SelectedIndex is updated right after
		// queuing, before the callback runs.
		final MainActivity ma = MainActivity.getMainActivity();
		if(ma != null){
			ma.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					ma.profileChangedByFW(selectedID, fwUpdate);
				}
			});
		}
		
		SelectedIndex = profileIndex;
	}
	
	public boolean IsProposalLoaded()
	{
		return bLoadLocalProposal;
	}
	
	public boolean isbDownLoadProposalComplete() {
		return bDownLoadProposalComplete;
	}
	
	public boolean isbDownLoadingProposal()
	{
		return bDownLoadingProposal;
	}

	public String GetProposalUser()
	{
		return proposalUser;
	}
	
	/**
	 * The first non-blank user sticks, and later calls are ignored until Clear resets it to "".
	 */
	public void SetProposalUser(String user)
	{
        if(proposalUser == null || proposalUser.trim().equals(""))
		{
        	proposalUser = user;
		}
	}
	public void DownLoadMyProposals()
	{
		if(proposalUser == null || proposalUser.trim().equals("") )
		{
			return;
		}
		
		if(bSynMode)
		{
			new Thread() {
					public void run() {
	                    // This flag is raised inside the new thread, so it can still read false
	                    // just after DownLoadMyProposals returns.
	                    bDownLoadingProposal = true;
	                    HashMap<String, NetProfile> remoteMap = PersonalNetProposal.QueryRemoteProposal(proposalUser);
	                    // An empty or failed remote result leaves the map untouched and the
	                    // complete flag unset; either way the download is over.
	                    if (remoteMap != null && remoteMap.size() != 0) {
	                        // With no map yet, the remote entries are taken as they are. Otherwise
	                        // a remote profile replaces a local one only if its UpdateTime is
	                        // strictly later: local 10:00 against remote 10:05 takes the remote,
	                        // while equal times keep the local.
	                        if (myProposalMap == null) {
	                            myProposalMap = new ConcurrentHashMap<String, NetProfile>();
	                            myProposalMap.putAll(remoteMap);
	                        }
	                        else
	                        {
	                            //合并列表并更新本地数据库
	                            for(Map.Entry<String, NetProfile> entry : remoteMap.entrySet())
	                            {
	                                try
	                                {
	                                    NetProfile nProfile = entry.getValue().clone();
	                                    final String proposalId = nProfile.ID;
	                                    if(!myProposalMap.containsKey(proposalId)){
	                                        myProposalMap.put(proposalId, nProfile);
	                                    }
	                                    else if(myProposalMap.get(proposalId).UpdateTime.compareTo(nProfile.UpdateTime) < 0)
	                                    {
	                                        //Update This Proposal
	                                        myProposalMap.put(proposalId, nProfile);
	                                    }
	                                }
	                                catch(Exception e){
	                                    Log.e(GlobalSettings.LOG_TAG,"Exception When Get Remote Proposal");
	                                }
	                            }
	                        }

	                        // Both flags change before the cache write and the notification, so a
	                        // handler reacting to the loaded message sees the download as
	                        // complete.
	                        bDownLoadProposalComplete = true;
	                        bDownLoadingProposal = false;

	                        //Cache The List
	                        List<NetProfile> profileList = GetProposal();
	                        try{
	                            xmlParser.writeProposalParamsToCache(profileList);
	                        }catch(Exception e){
	                            Log.e(GlobalSettings.LOG_TAG,"Failed To Write Remote Proposal");
	                        } 

	                        //Send Loaded Msg
	                        Message notifyMsg = new Message();
	                        notifyMsg.arg1 = QnetGlobalDefine.QnetMessageType.MS_NET_PROPOSAL_LOADED.ordinal();
	                        if (MainActivity.getMainActivity() != null && MainActivity.getMainActivity().m_profile_sync_handler != null) {
	                            MainActivity.getMainActivity().m_profile_sync_handler.sendMessage(notifyMsg);
	                        }
	                    }
	                    else
	                    {
	                    	bDownLoadingProposal = false;
	                    	Log.e(GlobalSettings.LOG_TAG,"Failed To Get Proposal From Remote Or Remote Has No Proposal");
	                    }
					};
				}.start();
		}
		else {
			 // In non-sync mode the download counts as complete immediately, with no request made.
			 bDownLoadProposalComplete = true;
		}
	}
	
	/**
	 * Sorts by UpdateTime, newest first, and returns the map's own value objects, not copies. A
	 * null UpdateTime makes the sort throw NullPointerException to the caller.
	 */
	private List<NetProfile> GetSortedListFromMap(Map<String,NetProfile> profileMap)
	{
		
	    List<NetProfile> sortedList = new ArrayList<NetProfile>();
	    List<Map.Entry<String, NetProfile>> list = new ArrayList<Map.Entry<String, NetProfile>>(profileMap.entrySet());
	    
        // Newest first
        Collections.sort(list, new Comparator<Map.Entry<String, NetProfile>>() {
			@Override
			public int compare(Map.Entry<String, NetProfile> o1, Map.Entry<String, NetProfile> o2) {
				return o2.getValue().UpdateTime.compareTo(o1.getValue().UpdateTime);
			}
        });
        
		for(int i=0;i<list.size();i++)
        {
        	sortedList.add(list.get(i).getValue());
        }
        return sortedList;
	}
	
	/**
	 * Creates an empty map if none exists, then returns a new list of the map's own objects sorted
	 * newest first.
	 */
	public List<NetProfile> GetProposal() {
        List<NetProfile> profileList = new ArrayList<>();

        if(myProposalMap == null)
        {
        	myProposalMap = new ConcurrentHashMap<String, NetProfile>();
        }
		if(myProposalMap != null)
		{
            for(Map.Entry<String, NetProfile> entry : myProposalMap.entrySet())
            {
                try
                {
                    profileList.add(entry.getValue().clone());
                }
                catch(Exception e){
                    Log.e(GlobalSettings.LOG_TAG,"Exception When Get Remote Proposal");
                }
            }

			return GetSortedListFromMap(myProposalMap);
		}
        else
        {
        	return GetProposalFromCache();
        }
	}
	
	/**
	 * Merges the XML cache into the map using the same strictly-newer rule, with trimmed IDs. The
	 * loaded flag is set whenever the cache read returns a list, even an empty one; a failed read
	 * returns null and leaves it false. A profile with a null ID throws out of this method.
	 */
	public void LoadLocalProposal()
	{
		if(myProposalMap == null)
		{
			myProposalMap = new ConcurrentHashMap<String, NetProfile>();
		}
		
		List<NetProfile> localProposalList = GetProposalFromCache();
		if(localProposalList != null)
		{
	        for(int i=0;i<localProposalList.size();i++)
	        {
	        	NetProfile localProfile = localProposalList.get(i);
	        	final String ProfileId = localProfile.ID.trim();
	        	NetProfile newProfile = localProfile.clone();
	        	if(!myProposalMap.containsKey(ProfileId))
	        	{
	        		myProposalMap.put(ProfileId, newProfile);
	        	}
	        	else if(myProposalMap.get(ProfileId).UpdateTime.compareTo(localProfile.UpdateTime) < 0)
	        	{
	        		//Update This Proposal
	        		myProposalMap.put(ProfileId, newProfile);
	        	}
	        }
	        
	        bLoadLocalProposal = true;
		}
	}
	
	/**
	 * Any XmlService exception is logged and becomes a null result.
	 */
	private List<NetProfile> GetProposalFromCache()
	{
		List<NetProfile> profileList = null;
		try{
			profileList = xmlParser.getProposalParams();
		}catch(Exception e){
            Log.e(GlobalSettings.LOG_TAG,"Exception When Get Local Proposal");
		}
		return profileList;
	}
	
	/**
	 * Stamps the current time and pushes the change to the server.
	 */
	public void EditProposal(NetProfile profile2Update) {
	    EditProposal(profile2Update,true,true);
	}
	/**
	 * Requires myProposalMap to exist, from GetProposal or LoadLocalProposal, or containsKey
	 * throws. An ID not already in the map is not added, yet the cache is still rewritten and the
	 * server still receives the update. With bUpdateTime, the caller's own object gets the new
	 * time before it is cloned.
	 */
	public void EditProposal(NetProfile profile2Update,boolean bUpdateTime,boolean bSynRemote) {
		if(profile2Update != null)
		{
			final String profileId = profile2Update.ID;
			if(myProposalMap.containsKey(profileId.trim()))
			{
				if(bUpdateTime)
				{
					profile2Update.UpdateTime = new Date(System.currentTimeMillis());
				}
				myProposalMap.put(profileId.trim(), profile2Update.clone());
			}
			
			List<NetProfile> profileList = GetProposal();
			try{
	            xmlParser.writeProposalParamsToCache(profileList);
	        }catch(Exception e){
	        	Log.e(GlobalSettings.LOG_TAG,"Exception When Update Local Proposal");
	        } 

	        if(bSynRemote)
	        {
                // The thread sends a clone taken now, so later changes to the caller's object do
                // not alter what is uploaded.
                final NetProfile remoteProfile = profile2Update.clone();
				new Thread() {
					public void run() {
						boolean ret = PersonalNetProposal.UpdateProposalToServer(proposalUser,remoteProfile);
						if(!ret)
						{
							Log.e(GlobalSettings.LOG_TAG,"Failed To Update Remote Proposal");
						}
					};
				}.start();
	        }
		}
		
	}
	
    /**
     * Stores the caller's object itself, so later changes to it alter the map entry. For an ID
     * already present, the map and its time stamp are left alone, but with a non-blank user the
     * cache write and the server add still happen. A blank user returns right after the map
     * update.
     */
    public void AddProposal(NetProfile profile2Add) {

    	if(!myProposalMap.containsKey(profile2Add.ID.trim()))
        {
    		final String profileId = profile2Add.ID.trim();
            profile2Add.UpdateTime = new Date(System.currentTimeMillis());
        	myProposalMap.put(profileId, profile2Add);
        }

    	if(proposalUser == null || proposalUser.trim().equals("") )
		{
			return;
		}
    	List<NetProfile> profileList = GetProposal();
		try{
            xmlParser.writeProposalParamsToCache(profileList);
        }catch(Exception e){
        	Log.e(GlobalSettings.LOG_TAG,"Failed To Add Remote Proposal");
        } 
		
		if(bSynMode)
		{
        	final NetProfile remoteProfile = profile2Add.clone();
			new Thread() {
				public void run() {
					boolean ret = PersonalNetProposal.AddProposalToServer(proposalUser,remoteProfile);
					if(!ret)
					{
						Log.e(GlobalSettings.LOG_TAG,"Failed To Add Remote Proposal");
					}
				};
			}.start();
		}
    }
	
    /**
     * The map entry is removed even when the user is blank. The server is asked to delete the
     * untrimmed ID, whether or not it was in the map.
     */
    public void DeleteProposal(String proposalId) {
        if(proposalId == null || proposalId.trim().equals(""))
        {
        	return;
        }
        if(myProposalMap.containsKey(proposalId.trim()))
        {
        	myProposalMap.remove(proposalId.trim());
        }
        
        if(proposalUser == null || proposalUser.trim().equals("") )
		{
			return;
		}
        List<NetProfile> profileList = GetProposal();
		try{
            xmlParser.writeProposalParamsToCache(profileList);
        }catch(Exception e){
        	Log.e(GlobalSettings.LOG_TAG,"Failed To Add Remove Proposal");
        } 
		
		if(bSynMode)
		{
			new Thread() {
				public void run() {
					boolean ret = PersonalNetProposal.DeleteProposalToServer(proposalUser,proposalId);
					if(!ret)
					{
						Log.e(GlobalSettings.LOG_TAG,"Failed To Del Remote Proposal");
					}
				};
			}.start();
		}
    }
    
	/**
	 * Looks up the ID untrimmed, unlike add and delete, so " abc" does not find "abc". Returns a
	 * clone, so the caller's edits reach the map only through EditProposal.
	 */
	public NetProfile GetProposalById(String proposalId) {
	    if(proposalId == null || proposalId.trim().equals(""))
	    {
	    	return null;
	    }
	    if(myProposalMap.containsKey(proposalId))
	    {
	    	return myProposalMap.get(proposalId).clone();
	    }
	    return null;
	}
	
	/**
	 * Resets the user, the loaded flag and the map, and asks XmlService to delete its template
	 * XML. It then drops the singleton, so the next GetInstance builds a new manager. This
	 * instance keeps a null xmlParser afterwards.
	 */
	public void Clear() {
		bLoadLocalProposal = false;
		proposalUser = "";
		if (myProposalMap != null)
			myProposalMap.clear();
		myProposalMap = null;
		
		try {
			if (xmlParser != null)
				xmlParser.deleteTemplateXml();
		} catch (Exception e) {
			Log.e(GlobalSettings.LOG_TAG,"Faild To Delete Cache Files");
		}
		xmlParser = null;
		
		ClearLocalProposalCache();
		
		proposalManager = null;
	}

	private void ClearLocalProposalCache() {
	}
}
