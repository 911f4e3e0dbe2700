/*
 * Holds one video stream description read from JSON by Gson, with each property bound to its
 * same-named key through SerializedName.
 */
package com.pelriza.searchlight.model.react.device

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so a key missing from the JSON leaves that property null.
 */
data class Video(
	@SerializedName("encoderId")
	var encoderId: String?,
	@SerializedName("codec")
	var codec: String?,
	@SerializedName("codecPrvData")
	var codecPrvData: String?,
	@SerializedName("profile")
	var profile: String?,
	@SerializedName("resolutionHint")
	var resolutionHint: Int?,
	@SerializedName("estBPS")
	var estBPS: Int?,
	@SerializedName("width")
	var width: Int?,
	@SerializedName("height")
	var height: Int?,
	@SerializedName("fps")
	var fps: Int?)
