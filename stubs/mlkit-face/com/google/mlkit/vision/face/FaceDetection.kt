/*
 * Stand-in for ML Kit Face Detection (com.google.mlkit:face-detection), which no registry here
 * serves. It holds only the members the app's VerificarSelfie calls, and reports the detector as
 * unavailable: getClient throws, and the app takes its own "no disponible" path.
 */
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector =
        throw UnsupportedOperationException("La detección de caras no está disponible en este teléfono.")
}

interface FaceDetector : AutoCloseable {
    fun process(image: InputImage): Task<List<Face>>
    override fun close()
}

class Face(val boundingBox: Rect)

class FaceDetectorOptions private constructor() {
    class Builder {
        fun setPerformanceMode(mode: Int): Builder = this
        fun setMinFaceSize(size: Float): Builder = this
        fun build(): FaceDetectorOptions = FaceDetectorOptions()
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
    }
}
