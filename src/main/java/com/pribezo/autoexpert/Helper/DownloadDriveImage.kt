/*
 * Copies the content behind a DocumentFile into a new file under Images on external storage, using
 * an AsyncTask and showing a CustomProgressDialog while it runs. handleDocumentFromDrive starts
 * the task: onPreExecute shows the dialog, doInBackground streams the bytes, and
 * OnDownloadCompletedListener gets either onCompleted with the file path or onError after any
 * exception. The context must be an Activity, because results are posted with runOnUiThread. The
 * progressDialog field is shared and replaced each time a task starts.
 */
package com.pribezo.autoexpert.Helper

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.os.Environment
import android.support.v4.provider.DocumentFile
import android.util.Log
import com.pribezo.autoexpert.customdialogs.CustomProgressDialog
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

class DownloadDriveImage(val context: Context, val onDownloadCompletedListener: OnDownloadCompletedListener) {

    private var progressDialog: CustomProgressDialog? = null

    @SuppressLint("StaticFieldLeak")
    fun handleDocumentFromDrive(documentFile: DocumentFile) {
        object : AsyncTask<String, String, String>() {
            override fun onPreExecute() {
                progressDialog = CustomProgressDialog(context)
                progressDialog?.displayDialog(true)
                super.onPreExecute()
            }

            override fun doInBackground(vararg args: String?): String? {
                try {
                    val inputStream: InputStream = context.contentResolver.openInputStream(documentFile.uri)
                    try {
                        var path = Environment.getExternalStorageDirectory().toString()
                        val directory = File("$path/Images")
                        directory.mkdirs()

                        // The millisecond prefix keeps repeated copies of the same document from
                        // overwriting each other, giving names such as <millis>_photo.jpg.
                        val outFile = File("$path/Images/${System.currentTimeMillis()}_${documentFile.name}")
                        val outputStream = FileOutputStream(outFile)
                        try {
                            val buffer = ByteArray(4 * 1024) // or other buffer size
                            var read = inputStream.read(buffer)
                            // read returns -1 only at end of stream, and each pass writes just the
                            // bytes read, so a last read of 100 bytes writes 100 and not 4096.
                            while (read != -1) {
                                outputStream.write(buffer, 0, read)
                                read = inputStream.read(buffer)
                            }

                            outputStream.flush()
                            (context as Activity).runOnUiThread {
                                progressDialog?.hideDialog()
                                onDownloadCompletedListener.onCompleted(outFile.path)
                            }
                        } finally {
                            outputStream.close()
                            // On success hideDialog is reached here, after the input closes, and
                            // in onPostExecute, so it must tolerate repeated calls.
                            progressDialog?.hideDialog()
                        }
                    } finally {
                        inputStream.close()
                        (context as Activity).runOnUiThread {
                            progressDialog?.hideDialog()
                        }
                    }
                } catch (e: Exception) {
                    // Failures while opening, creating or copying end up here, and onError is then
                    // delivered on the UI thread.
                    Log.e("D_DriveImage", e.message)
                    (context as Activity).runOnUiThread {
                        progressDialog?.hideDialog()
                        onDownloadCompletedListener.onError()
                    }
                }
                // The result string is not read; onPostExecute only hides the dialog.
                return ""
            }

            override fun onPostExecute(result: String) {
                super.onPostExecute(result)
                progressDialog?.hideDialog()
            }
        }.execute()
    }

    interface OnDownloadCompletedListener {
        fun onError()
        fun onCompleted(imagePath: String)
    }
}
