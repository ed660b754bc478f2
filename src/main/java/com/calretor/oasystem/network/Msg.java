/*
 * Carries a CoreMsg request kind, the NetgCallback to run, and at most one extra value: a URL, an
 * AttachmentsEntity or a DepartmentEntity, chosen by the constructor used. Fields the chosen
 * constructor does not set stay null, and none change after construction because there are no
 * setters. NetworkProcessor.submitNewTask hands the Msg back to its own callback on a pool thread.
 */
package com.calretor.oasystem.network;

import com.calretor.oasystem.entity.AttachmentsEntity;
import com.calretor.oasystem.entity.DepartmentEntity;

public class Msg {
	private CoreMsg coreMsg;
	private NetgCallback netgCallback;
	private String url;
	private DepartmentEntity departmentEntity;
	private AttachmentsEntity attachmentsEntity;

	/**
	 * Leaves url and both entity fields null.
	 */
	public Msg(CoreMsg coreMsg, NetgCallback netgCallback) {
		this.coreMsg = coreMsg;
		this.netgCallback = netgCallback;
	}

	public Msg(CoreMsg coreMsg, NetgCallback netgCallback, String url) {
		this.coreMsg = coreMsg;
		this.netgCallback = netgCallback;
		this.url = url;
	}

	public Msg(CoreMsg coreMsg, NetgCallback netgCallback, AttachmentsEntity attachmentsEntity) {
		this.coreMsg = coreMsg;
		this.netgCallback = netgCallback;
		this.attachmentsEntity = attachmentsEntity;

	}

	public Msg(CoreMsg coreMsg, NetgCallback netgCallback, DepartmentEntity departmentEntity) {
		this.coreMsg = coreMsg;
		this.netgCallback = netgCallback;
		this.departmentEntity = departmentEntity;

	}

	public CoreMsg getCoreMsg() {
		return coreMsg;
	}

	public NetgCallback getNetgCallback() {
		return netgCallback;
	}

	public String getUrl() {
		return url;
	}

	public DepartmentEntity getDepartmentEntity() {
		return departmentEntity;
	}

	public AttachmentsEntity getAttachmentsEntity() {
		return attachmentsEntity;
	}

}
