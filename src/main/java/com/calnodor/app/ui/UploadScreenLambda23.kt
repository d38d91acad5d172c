package com.calnodor.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calnodor.app.data.Title
import com.calnodor.app.media.AudioTrackInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the captured scope, context, title and state holders. Invoking it passes them, unchanged
 * and in this order, to uploadScreenAction. $stereoFullmixProgress is a plain Int?, not a
 * MutableState, so its value is fixed when this object is built.
 */
class UploadScreenLambda23(
    val `$scope`: CoroutineScope,
    val `$context`: Context,
    val `$title`: Title,
    val `$stereoFullmixProgress`: Int?,
    val `$stereoMasking`: MutableState<Boolean?>,
    val `$autoMasking`: MutableState<Boolean?>,
    val `$noAuto`: MutableState<Boolean?>,
    val `$busy`: MutableState<Boolean?>,
    val `$alignProgress`: MutableState<Int?>,
    val `$transcript`: MutableState<String?>,
    val `$videoStreams`: MutableState<List<AudioTrackInfo?>?>,
    val `$transcribing`: MutableState<Boolean?>,
    val `$audioTracks`: MutableState<List<AudioTrackInfo?>?>,
    val `$pendingStereoOut`: MutableState<StereoDownmix.Result?>,
    val `$trackProgress`: MutableState<Int?>,
    val `$elevenTakeResult`: MutableState<ElevenLabsResult?>,
    val `$status`: MutableState<String?>,
    val `$error`: MutableState<String?>,
    val `$sendProgress`: MutableState<Int?>,
    val `$sent`: MutableState<Boolean?>
) : Function0<Unit> {
  /**
   * Arguments are positional, so this order must match uploadScreenAction's parameters.
   */
  override operator fun invoke(): Unit = uploadScreenAction(`$scope`, `$context`, `$title`,
      `$stereoFullmixProgress`, `$stereoMasking`, `$autoMasking`, `$noAuto`, `$busy`,
      `$alignProgress`, `$transcript`, `$videoStreams`, `$transcribing`, `$audioTracks`,
      `$pendingStereoOut`, `$trackProgress`, `$elevenTakeResult`, `$status`, `$error`,
      `$sendProgress`, `$sent`)
}
