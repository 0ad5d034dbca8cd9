/*
 * The three results AppLifeCycleMgr gives its agents for each resume.
 */
package com.privotec.publishingsdk.core;

public enum AppLifeCycleResumeState {
	ALCRS_NEW_SESSION,
	ALCRS_RESTART_APP,
	ALCRS_SAME_SESSION
}
