/*
 * Lists the SDK's error states, each pairing a message with a string code. The leading digit
 * groups them: 1000 is a caught exception, 2xxx covers app id and container checks, 3xxx no fill
 * or server limits, 4xxx request limits, manifest configuration and permissions, and 5000 material
 * errors.
 */
package com.altavel.adsdk.net;

public enum ErrorCode {

	/**
	 * 1
	 */
	TRY_EXCEPTION("异常捕获,请查看控制台错误日志.", "1000"),

	/**
	 * 2
	 */
	APPID_ERRO("APPID不能为空", "2000"), REQUEST_ADROOM_ERR("容器尺寸异常.", "2001"), ADROOM_ERR("父容器校验失败.", "2002"),

	/**
	 * data error
	 */
	AD_NOT_FOUND("暂无填充", "3000"), FOUND_AD_ERR("后台其他限制", "3001"),

	/**
	 * 4
	 */
	NOT_SEND_REQUEST_ONEHOUS_LIMIT("连续5次请求返回失败后,1小时内不能发送请求", "4000"),
	APP_FREQUENCY_LIMIT("本地请求频率限制6秒", "4001"), PARAMETER_ERR_LIMIT("参数错误,SDK获取授权数据失败.", "4002"),
	PKG_RULE_LIMIT("包名规则控制", "4003"), REQUEST_STATE_LIMIT("请求中", "4004"), MANIFESTS_ID_ERR("AppId不能为空.", "4005"),
	MANIFESTS_ERR("清单文件缺少配置.", "4006"), MANIFESTS_FP_ERR("清单文件缺少FileProvider配置.", "4007"),
	MANIFESTS_DS_ERR("清单文件缺少Service配置.", "4008"), MANIFESTS_A_ERR("清单文件缺少Activity配置.", "4009"),

	/**
	 * 5
	 */
	MATERIAL_ERR("素材错误", "5000"),

	/**
	 * 4
	 */
	APP_NOT_FOUND("deep link 应用不存在", "4010"), PERMISSION_PHONE_STATE("permission read phone state denied", "4011"),
	/**
	 * PERMISSION_PHONE_STATE, PERMISSION_READ_STORAGE and PERMISSION_WRITE_STORAGE all carry 4011,
	 * so the code alone cannot tell them apart; compare the constant itself.
	 */
	PERMISSION_READ_STORAGE("permission read storage state denied", "4011"),
	PERMISSION_WRITE_STORAGE("permission write storage state denied", "4011");

	private String message;
	private String code;

	ErrorCode(String message, String code) {
		this.message = message;
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * The setters change the one shared constant, so a new message or code is seen by every user
	 * of that constant for the rest of the process.
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
