package com.lanvovia.scanner

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.navigation.compose.rememberNavController
import com.lanvovia.scanner.ui.navigation.ScannerNavGraph
import com.lanvovia.scanner.ui.theme.CleanRoomScannerTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            CleanRoomScannerTheme {
                ScannerNavGraph(navController = rememberNavController())
            }
        }
    }
}
