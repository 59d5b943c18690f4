/*
 * Keeps saved login profiles as one file per host and account pair in a "/profile/" directory
 * handled by AbstractFileManager, and reads them back as BaseItem entries. The default accessor
 * writes ip, account, password and https as four newline-terminated lines and reads them back in
 * that order; setProfileAccessor replaces both steps. saveLatestLogin compares the incoming host
 * and account with the latest profile before writing, and enumProfile reads each file in the base
 * folder.
 */
package com.zalvono.lib.manager;

import android.os.Bundle;

import com.zalvono.lib.object.BaseItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProfileManager extends AbstractFileManager {
	
	public static final String IP = "ip";
	public static final String ACCOUNT = "account";
	public static final String PASSWORD = "password";
	public static final String HTTPS = "https";
	public static final String PORT = "port";
	
	private static final String PREFIX = "profile";
	private static final String PROFILE_DIR = "/profile/";
	
	private ProfileAccessor mAccessor = null;
	
	 /**
	  * read returns null when a file cannot be read; save returns the result of writing the
	  * profile file.
	  */
	 public interface ProfileAccessor {
		 public abstract BaseItem read(File file);
		 public abstract boolean save(File profileFile, Bundle loginData);
		 }
	
	public ProfileManager(File defaultProfile) {
		super(PROFILE_DIR, defaultProfile);
		setProfileAccessor(new ProfileAccessor() {
			
			@Override
			public BaseItem read(File file) {
				BufferedReader fileReader;
				BaseItem item = null;
				try {
					fileReader = readFile(file);
					// Lines are read in the order save writes them; a short file yields null
					// fields rather than an error, and Boolean.valueOf(null) gives false for
					// https.
					String ip = fileReader.readLine();
					String account = fileReader.readLine();
					String pwd = fileReader.readLine();
					String https = fileReader.readLine();
					
					item = new BaseItem(BaseItem.LayoutMode.TWOROW_MODE, PREFIX + createProfileName(ip, account), ip, account, pwd);
		        	item.setMarked(Boolean.valueOf(https));
					
		        	fileReader.close();
				} catch (IOException e) {
					// A null result makes enumProfile skip this file.
					item = null;
				}
		        return item;
			}
			
			@Override
			public boolean save(File profileFile, Bundle loginData) {
				String ip = "", account = "", https = "", pwd = "";
				StringBuffer sb = new StringBuffer();
				
				// Missing keys fall back to empty strings, so a Bundle without HTTPS writes an
				// empty fourth line that reads back as false.
				ip = loginData.containsKey(IP) ? loginData.getString(IP) : ip;
				account = loginData.containsKey(ACCOUNT) ? loginData.getString(ACCOUNT) : account;
				pwd = loginData.containsKey(PASSWORD) ? loginData.getString(PASSWORD) : pwd;
				https = loginData.containsKey(HTTPS) ? loginData.getString(HTTPS) : https;
				
				sb.append( ip + "\n")
				.append(account + "\n")
				.append( pwd + "\n")
				.append(https + "\n");
				return createFile(profileFile, sb.toString());
			}
		});
	}
	
	public void setProfileAccessor(ProfileAccessor accessor) {
		mAccessor = accessor;
	}
	
	/**
	 * save latest login data, if either host or user would change update the profile
	 * @param loginData
	 * @return true if query new profile
	 */
	public boolean saveLatestLogin(Bundle loginData) {
		BaseItem latest = loadLatestLogin();
		String ip = "", account = "";
		ip = loginData.containsKey(IP) ? loginData.getString(IP) : ip;
		account = loginData.containsKey(ACCOUNT) ? loginData.getString(ACCOUNT) : account;

		//if ip or account not the same as previous profile, we consider its a new one.
		boolean isNew = latest == null || ip.compareTo(latest.getTitle()) != 0 || account.compareTo(latest.getTipMaster()) != 0;
		
		// The profile is written whether or not it is new; the same ip and account always map to
		// the same file path.
		File profileFile = createProfile(ip, account);
		mAccessor.save(profileFile, loginData);

		return isNew;
	}
	
	public String createProfileName(String ip, String account) {
		//file name / item name / ip / account
		return ip + "-" + account;
	}
	
	public File createProfile(String ip, String account) {
		//file name / item name / ip / account
		return new File(getFileRealPath(createProfileName(ip, account)));
	}
	
	public List<BaseItem> enumProfile() {
		ArrayList<BaseItem> itemList = new ArrayList<BaseItem>();
        String baseFolder = getBaseFolderName();
        File[] entries;
        File baseDir = new File(baseFolder);
        // A missing folder is created and an empty list returned without reading anything.
        if (!baseDir.exists()) {
        	baseDir.mkdir();
        } else {
        	entries = (new File(baseFolder)).listFiles();
		
            for (File entry : entries) {
            	BaseItem item = mAccessor.read(entry);
            	if (item != null) itemList.add(item);
            }
        }
        return itemList;
	}

	public BaseItem loadLatestLogin() {
		BaseItem item = null;
		String realLatestFile = getLatestFilename();
		// Without a recorded latest file there is nothing to load, so null is returned.
		if (realLatestFile != null) {
			item = readProfile(realLatestFile);
		} 
		return item;
	}
	
	private BaseItem readProfile(String latestFileName) {
		return readProfile(new File(latestFileName));
	}
	
	private BaseItem readProfile(File file) {
		return mAccessor.read(file);
    }

	@Override
	protected String encodeFilePath(String logicPath) {
		// Identity encoding: the logical path is used unchanged as the stored file path.
		return logicPath; // default just return logic path
	}
}
