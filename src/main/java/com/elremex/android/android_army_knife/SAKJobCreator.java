/*
 * Builds a new TimerJob for the tag "TimerJob" and returns null for any other tag.
 */
package com.elremex.android.android_army_knife;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

class SAKJobCreator implements JobCreator {

	public SAKJobCreator() {
	}

	@Override
	public Job create (String tag) {
		switch ( tag ) {
			case "TimerJob": 
				return new TimerJob();
	
		default:
			return null;
	    }
	}
}
