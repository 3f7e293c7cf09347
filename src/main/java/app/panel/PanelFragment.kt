package app.panel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import config.ApiConfig

/** The shop's panel page of the server, in a WebView. */
class PanelFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(requireContext()).apply { loadUrl("${ApiConfig.baseUrl}/panel") }
}
