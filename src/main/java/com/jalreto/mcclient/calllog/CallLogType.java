/*
 * Every CallInfo starts with NORMAL; the other values are set on it afterwards.
 */
package com.jalreto.mcclient.calllog;

/**
 * How a call goes into the call history: normally, not at all (the PBX said "No-Call-Log"), or
 * not as a missed call because it was answered elsewhere ("Completed-Elsewhere").
 */
public enum CallLogType {
	NORMAL, NO_CALL_LOG, COMPLETED_ELSEWHERE
}
