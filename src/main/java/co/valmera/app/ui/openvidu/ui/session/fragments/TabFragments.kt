package co.valmera.app.ui.openvidu.ui.session.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import co.valmera.app.ui.openvidu.ui.session.viewmodel.LiveSessionViewModel

private fun Fragment.textView(text: String) = TextView(requireContext()).apply { this.text = text }

/** The session's messages, one a line. */
class ChatFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View =
        textView(LiveSessionViewModel.openViduSession?.getMessages().orEmpty().joinToString("\n") { "${it.name}: ${it.text}" })
}

/** The room's participants, one a line. */
class ParticipantsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View =
        textView(LiveSessionViewModel.openViduSession?.sessionManager?.alRoomParticipants.orEmpty().joinToString("\n") { it.connectionID })
}

/** The area of the given size where the video renderer (a device, not part of this code) draws. */
class MediaFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View =
        FrameLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(requireArguments().getInt("width"), requireArguments().getInt("height"))
        }
}

/** Questions: a student (role 1) asks, a tutor answers. */
class QuestionFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View =
        textView(if (requireArguments().getInt("role") == 1) "Ask a question" else "Students' questions")
}

object ChatTabProvider {
    fun create(): Fragment = ChatFragment()
}

object ParticipantsTabProvider {
    fun create(): Fragment = ParticipantsFragment()
}

object MediaTabProvider {
    fun create(width: Int, height: Int): Fragment =
        MediaFragment().apply { arguments = Bundle().apply { putInt("width", width); putInt("height", height) } }
}

object QuestionTabProvider {
    fun create(role: Int): Fragment = QuestionFragment().apply { arguments = Bundle().apply { putInt("role", role) } }
}
