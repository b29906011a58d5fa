// Stand-in for the Kotlin Android Extensions accessors of layout fragment_video (the View form,
// kotlinx.android.synthetic.main.fragment_video.view.*), which that compiler plugin generated; the
// plugin is gone from current Kotlin. Each property looks its view up by id.
package kotlinx.android.synthetic.main.fragment_video.view

import android.support.design.widget.AppBarLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.VideoView

val View.list_view: RecyclerView
    get() = findViewById<RecyclerView>(com.norroro.imagepickerlib.R.id.list_view)

val View.im_video: ImageView
    get() = findViewById<ImageView>(com.norroro.imagepickerlib.R.id.im_video)

val View.selected_image: ImageView
    get() = findViewById<ImageView>(com.norroro.imagepickerlib.R.id.selected_image)

val View.videoView: VideoView
    get() = findViewById<VideoView>(com.norroro.imagepickerlib.R.id.videoView)

val View.progress_bar: ProgressBar
    get() = findViewById<ProgressBar>(com.norroro.imagepickerlib.R.id.progress_bar)

val View.app_bar_view: AppBarLayout
    get() = findViewById<AppBarLayout>(com.norroro.imagepickerlib.R.id.app_bar_view)
