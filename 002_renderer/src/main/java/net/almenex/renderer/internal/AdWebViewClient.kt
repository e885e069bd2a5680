package net.almenex.renderer.internal

import android.content.Context
import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat

import kotlin.NoWhenBranchMatchedException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import net.almenex.renderer.logging.MNetLogger

/**
 * Handles WebView callbacks and asset interception.
 *
 * Requests matching a bundled file are served from the APK's `assets/`
 * folder via a per-client [WebViewAssetLoader]. All other URLs are loaded
 * from the network as usual.
 */
class AdWebViewClient(
  context: Context,
  private val controller: WebViewParams,
) : WebViewClientCompat() {

  /**
   * Mapping "/" to the assets handler resolves any rewritten path against the assets root, using
   * the application context rather than the one passed in.
   */
  private val assetLoader = WebViewAssetLoader.Builder()
    .addPathHandler("/", WebViewAssetLoader.AssetsPathHandler(context.applicationContext))
    .build()

  private val _pageFinishedState = MutableStateFlow(false)
  val pageFinishedState: StateFlow<Boolean> = _pageFinishedState

  /**
   * Only ever set to true here, so once an error is flagged it stays flagged for this client's
   * lifetime.
   */
  private val _errorState = MutableStateFlow(false)
  val errorState: StateFlow<Boolean> = _errorState

  /** Serves the rewritten request from the bundled assets; returns null when no asset matches. */
  override fun shouldInterceptRequest(
    view: WebView?,
    request: WebResourceRequest
  ): WebResourceResponse? {
    return assetLoader.shouldInterceptRequest(MraidUrlRewriter.rewriteMraidUrl(request))
  }


  override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
    super.onPageStarted(view, url, favicon)
    // Resetting on each start means observers see true only after the latest load finishes.
    _pageFinishedState.value = false
  }

  override fun onPageFinished(view: WebView, url: String?) {
    super.onPageFinished(view, url)
    _pageFinishedState.value = true
  }

  override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
    super.onReceivedError(view, errorCode, description, failingUrl)
    _errorState.value = true
    MNetLogger.e("MraidWebViewClient", "onReceivedError: $description")
  }

  /** Flags an error when the WebView's render process dies. */
  override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
    // Return true to let the application survive if the WebView renderer crashes
    _errorState.value = true
    MNetLogger.e("MraidWebViewClient", "onRenderProcessGone")
    return true
  }

  /** Dispatches `mraid://` commands to the bridge; other URLs go to the URL handler. */
  override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
    if (url == null) return false

    if (url.startsWith("mraid://", ignoreCase = true)) {
      val bridge = controller.payload

      return when (val command = MraidCommandParser.parseCommand(url)) {
        is CommandMessage -> {
          // The command runs on the bridge's scope, so this callback returns true at once without
          // waiting for it.
          bridge.scope.launch {
            NativeCallCompleter(command, bridge).complete()
          }
          true
        }

        is ResultMessage -> {
          // When enabled, the unsupported command is logged and the page is told the call
          // completed with an empty result. The returned flag also decides whether the WebView's
          // own load is cancelled.
          if (command.enabled) {
            MNetLogger.i("MraidBridge", "Unsupported mraid command: ${command.value}")
            bridge.evaluateJs("mraidbridge.nativeCallComplete(\"\")")
          }
          command.enabled
        }

        else -> throw NoWhenBranchMatchedException()
      }
    } else {
      // The handler's boolean is returned as is, so true stops the WebView from loading the URL
      // itself.
      return controller.payload.urlHandler(url)
    }
  }
}
