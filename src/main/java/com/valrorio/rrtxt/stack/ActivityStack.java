/*
 * Tracks live activities in a process-wide stack behind a lazily created singleton, with the
 * oldest at the bottom and the newest on top. The static stack is created on the first push, and
 * each pop method both finishes an activity and removes it. Pushing may trim everything below the
 * new top when the application flag asks for it.
 */
package com.valrorio.rrtxt.stack;

import android.app.Activity;

import java.util.Stack;

public class ActivityStack {
	private static Stack<Activity> mActivityStack;

	private static ActivityStack instance;

	public static ActivityStack getActivityStack() {
		// Synchronized so two threads cannot each create their own instance.
		synchronized (ActivityStack.class) {
			if (instance == null) {
				instance = new ActivityStack();
			}
		}
		return instance;
	}

	public void popActivity(Activity activity) {
		if (activity != null) {
			activity.finish();
			// Finishes before removing, and the removal shortens the stack, which the bulk pop
			// loops depend on.
			mActivityStack.remove(activity);
		}
	}

	public Activity currentActivity() {
		if (mActivityStack != null && mActivityStack.size() > 0) {
			Activity activity = mActivityStack.lastElement();
			if (activity != null) {
				return activity;
			}
		} 
		return null;
	}
	
	public Activity firstActivity() {
		return mActivityStack.firstElement();
	}

	public void pushActivity(Activity activity) {
		if (mActivityStack == null) {
			mActivityStack = new Stack<Activity>();
		}
		mActivityStack.add(activity);
		//需要时清空活动栈，只保留栈顶
		if(RrTxtApplication.isClear_activity_stack()){
			popAllActivityExceptTop();
			RrTxtApplication.setClear_activity_stack(false);
		}
	}

	@SuppressWarnings("rawtypes")
	public void popAllActivityExceptOne(Class cls) {
		int i = 0;
		// The index advances only past kept entries, because popping shifts the next entry into
		// slot i; for example, keeping B in [A,B,C] pops A, then skips B, pops C and leaves [B].
		while (true) {
			if (i >= mActivityStack.size()) {
				return;
			}
			Activity activity = mActivityStack.get(i);
			if (activity == null || activity.getClass().equals(cls)) {
				i++;
				continue;
			}
			popActivity(activity);
		}
	}
	
	public void popAllActivityExceptTop() {
		// Repeatedly finishes the bottom entry until only one remains.
		while (true) {
			Activity activity = firstActivity();
			if (activity == null) {
				break;
			}
			if(mActivityStack.size()==1){
				break;
			}
			popActivity(activity);
		}
	}
	
	public void popAllActivity() {
		// Pops from the top until the stack is empty.
		while (true) {
			Activity activity = currentActivity();
			if (activity == null) {
				break;
			}
			popActivity(activity);
			if (mActivityStack.size() == 0) {
				break;
			}
		}
	}
}
