/*
 * Runnable that finishes the activity held by its owning delayed-finish click listener.
 */
package cn.fensadex.common;

class FinishRunnable implements Runnable {

	final DelayedFinishClickListener owner;


	FinishRunnable(DelayedFinishClickListener owner) {
		this.owner = owner;
	}
	
	
	public void run() {
		this.owner.activity.finish();
	}
	

}
