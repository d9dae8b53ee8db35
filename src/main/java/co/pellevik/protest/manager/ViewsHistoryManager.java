/*
 * Records a back-stack of the app's own screen launches as snapshots of their Intents and rebuilds
 * them on demand. pushHistoryItem stores an intent only if it passes the action and package
 * filter. popHistoryItem returns a new Intent built from the newest snapshot, or null when the
 * stack is empty. The stack lives in a lazily created singleton, so every caller in the process
 * shares it.
 */
package co.pellevik.protest.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import co.pellevik.protest.CustomLog;

import java.util.ArrayList;
import java.util.Set;
import java.util.Stack;

public class ViewsHistoryManager {

	private static final String LOGTAG = "ViewsHistoryManager";
	
	private static ViewsHistoryManager vhm = null;
	
	private Stack<StoredIntent> historyIntents = new Stack<StoredIntent>();
	/**
	 * Matched as a prefix of the target component's package name, not compared for equality.
	 */
	private String acceptablePackage  = "co.pellevik.protest";
	private ArrayList<String> acceptableActions = new ArrayList<String>();
	
	private ViewsHistoryManager() { 
		this.acceptableActions.add("android.intent.action.VIEW");
		this.acceptableActions.add("android.intent.action.MAIN");
		this.acceptableActions.add("android.intent.action.RUN");
	}
	
	public static ViewsHistoryManager getInstance() {
		if(ViewsHistoryManager.vhm == null) {
			ViewsHistoryManager.vhm = new ViewsHistoryManager();
		}
		
		return ViewsHistoryManager.vhm;
	}
	
	/*
	 * Public methods 
	 */
	
	public void pushHistoryItem(Intent intent) {
		CustomLog.debug(LOGTAG, ".pushHistoryItem", 
				"action=" + intent.getAction() + " package=" + 
				(intent.getComponent() != null ? intent.getComponent().getPackageName() : "null"));
		
		// An intent is stored only when its action is one of the listed ones or is absent, and it
		// names an explicit component. Implicit intents with no component are never stored.
		if(	(this.acceptableActions.contains(intent.getAction()) || intent.getAction() == null) &&
			intent.getComponent() != null && intent.getComponent().getPackageName().startsWith(this.acceptablePackage)
		) {
			this.historyIntents.push(new StoredIntent(intent));
			CustomLog.debug(LOGTAG, ".pushHistoryItem", "> intent saved");
		} else {
			CustomLog.debug(LOGTAG, ".pushHistoryItem", "> intent does not match filtering");
		}
	}
	
	public Intent popHistoryItem(Context context) {
		Intent intent;
		
		if(!this.historyIntents.empty()) {
			StoredIntent storedIntent = this.historyIntents.pop();
			intent = storedIntent.getIntent(context);
		} else {
			CustomLog.debug(LOGTAG, ".popHistoryItem", "> no history item saved");
			intent = null;
		}
		
		return intent;
	}
	
	public void clearHistory() {
		CustomLog.debug(LOGTAG, ".clearHistory", "> history cleared");
		
		this.historyIntents.clear();
	}
	
	public void clearHistoryButLast() {
		CustomLog.debug(LOGTAG, ".clearHistoryButThis", "> history cleared but last");
		
		// Stack.pop throws EmptyStackException on an empty stack, so at least one item must be
		// stored before this is called. Afterwards only the newest item remains.
		StoredIntent si = this.historyIntents.pop();
		this.historyIntents.clear();
		this.historyIntents.push(si);
	}
	
	
	/*
	 * Private class containing fields copied from an Intent,
	 * used to create a new Intent based on these fields
	 */
	private class StoredIntent {
		
		protected String iaction;
		protected String ipackage;
		protected String itype;
		
		protected Set<String> icategories;
		protected Bundle iextras;
		
		protected ComponentName icomponent;

		/**
		 * Only the action, package, type, categories, extras and component are kept. The original
		 * intent's data and flags are not kept, so the rebuilt intent lacks them.
		 */
		public StoredIntent(Intent intent) {
			this.iaction = intent.getAction();
			this.ipackage = intent.getPackage();
			this.itype = intent.getType();
			
			this.icategories = intent.getCategories();
			this.iextras = intent.getExtras();
			
			this.icomponent = intent.getComponent();
		}
		
		public Intent getIntent(Context context) {
			Intent intent = new Intent();
			
			if(this.iaction != null) {
				intent.setAction(this.iaction);
			}
			if(this.icategories != null) {
				for(String category : this.icategories) {
					intent.addCategory(category);
				}
			}
			if(this.itype != null) {
				intent.setType(this.itype);
			}
			if(this.ipackage != null) {
				intent.setPackage(this.ipackage);
			}
			if(this.iextras != null) {
				intent.putExtras(this.iextras);
			}
			
			// Set unconditionally, because the push filter stores only intents that have a
			// component, so the rebuilt intent is always explicit.
			intent.setComponent(this.icomponent);
			
			return intent;
		}
	}
}
