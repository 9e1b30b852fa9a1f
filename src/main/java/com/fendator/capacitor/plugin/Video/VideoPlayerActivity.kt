package com.fendator.capacitor.plugin.Video

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.fendator.capacitor.R

class VideoPlayerActivity : AppCompatActivity(),
    SelectionCallback {

    private var mediaController: VideoController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_play)

        //get your videoview
        val videoView = findViewById<View>(R.id.vdVw) as VideoView

        // create a new media controller
        mediaController = VideoController(this, this)
        // The anchor must be set before the controller is attached so the confirm and cancel
        // buttons exist.
        mediaController!!.setAnchorView(videoView)
        //get the uri for the video to be played
        val uri = intent.getParcelableExtra<Uri>("uri")
        videoView.setMediaController(mediaController)
        videoView.setVideoURI(uri)
        videoView.requestFocus()
        videoView.start()
    }

    override fun confirmAction() {
        mediaController?.hide()
        // RESULT_OK here makes FendatorVideo resolve the call with the picked video.
        setResult(RESULT_OK)
        finish()
    }

    override fun cancelAction() {
        mediaController?.hide()
        // RESULT_CANCELED makes FendatorVideo reopen the video picker.
        setResult(RESULT_CANCELED)
        finish()
    }
}
