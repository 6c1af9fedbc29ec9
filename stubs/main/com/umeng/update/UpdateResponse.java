package com.umeng.update;

/** Plain stand-in for the old Umeng update SDK's answer (never one with an update here). */
public class UpdateResponse {
}
