package com.calretor.oasystem.network;

public enum CoreMsg {
	/** 登录 */
	ValidationUser,
	/** 代办工作 */
	DoWork,
	/** 传阅箱 */
	OutboxPage,
	/** 会签箱 */
	SignIn,
	/** 邮件正文 */
	ContentMail,
	/** 开发区正文 */
	ContentInfoBriefing,
	/** 下载附件 */
	DownloadDoc,
	/**收文、封发文、抄送文、外来文箱 邮件详情 **/
	InBoxDetail,
	/** 发送邮件 */
	SentMail,
	/** 查看记录 */
	LookRecord,
	/** 代办工作正文 保存*/
	SetSaveWork,
	/** 代办工作正文 提交*/
	SetSubmitWork,
	/** 获取传阅名单列表类*/
	SetRetStaffList,
	/** 获取传阅名单列表类*/
	SetStaffListDeliver,
	/** 传阅箱 传阅页面接口*/
	exhcangePage,
	/** 已收查询*/
	ReceivedSearch,
	/** 待发查询*/
	PostedSearch,
	/** 会签箱 正文提交接口*/
	SetSubmitMeeting,
	/** 会签箱 正文名单传阅接口*/
	MeetNamelist,
	/** 收文箱列表邮件阅读状态 --标识红点*/
	whetherReadMail,
	/** 获取首页统计列表*/
	homePqwoiunu,
	/** 检查更新 */
	updateDown,
	/** 公共讯联系人 */
	globalTxlTree,
	/** 公共讯联系人*/
	depTxlTree,
	/** 版本更新 */
	downLoadData

}
