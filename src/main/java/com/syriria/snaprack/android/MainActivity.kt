package com.syriria.snaprack.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.syriria.snaprack.android.ui.SnapRackApp
import com.syriria.snaprack.android.ui.theme.SnapRackTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { SnapRackTheme { SnapRackApp() } }
    }
}
