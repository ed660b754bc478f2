/*
 * Shared names and codes for passing data between screens: string keys for intent extras, the
 * kinds 1 to 4 read under "type", a result code and an action-style string. The fields are public
 * static but not final, so any code can reassign them.
 */
package com.calretor.oasytem.manger;

public class IntentNameManger {
	// 启动附件名称
	public static String fileId = "fileId";
	// 进入详情的意图名字
	public static String inboxDetail = "inboxDetail";

	// 判断创建的是邮件还是公告
	public static String createEmail = "createEmail";
	public static String replyEmail = "replyEmail";
	public static String forwarding = "forwarding";
	// 获取附件明路径
	public static String filePath = "filePath";
	public static String arrayDepartment = "arrayDepartment";
	// 记录待办事项进入详情人员意图名字
	public static String doworkDetail = "doworkDetail";
	// 记录待办事项进入详情人员的类型
	public static String doworkDetailType = "doworkDetailType";
	// 启动公告意图名称
	public static String body = "body";
	public static String tache = "tache";
	public static String type = "type";
	// intent 类型：1 部门 2 公告 3 邮件 4 短信
	public static int departments = 1;
	public static int notice = 2;
	public static int mail = 3;
	public static int sms = 4;
	// 分享
	public static String attachment = "attachment";

	public static int resultCode = 1;
	public static String nameList = "nameList";
	public static String childList = "childList";
	/**
	 * Unlike the other keys, this value is a dotted, action-like name rather than a copy of its
	 * field name.
	 */
	public static String refershData = "com.oasystem.refersh";

	public static String arrayName = "arrayName";
	public static String arrayChildName = "arrayChildName";
}
