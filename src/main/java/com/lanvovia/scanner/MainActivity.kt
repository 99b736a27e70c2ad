/*
 * Hosts the whole Compose UI in a single activity. On a fresh start it asks for camera access if
 * that has not been granted yet, then sets the themed navigation graph as its content.
 */
package com.lanvovia.scanner

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.navigation.compose.rememberNavController
import com.lanvovia.scanner.ui.navigation.ScannerNavGraph
import com.lanvovia.scanner.ui.theme.CleanRoomScannerTheme

class MainActivity : ComponentActivity() {
    // Asked at start, before the Camera screen can open and bind the camera; the answer needs no handling.
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The savedInstanceState check stops a rotation or other recreation from asking again, so
        // only a first launch without the grant starts the request.
        if (savedInstanceState == null && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
        setContent {
            CleanRoomScannerTheme {
                ScannerNavGraph(navController = rememberNavController())
            }
        }
    }
}
