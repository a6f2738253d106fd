/*
 * Builds the application window and the small pieces of content its buttons show, each stored as a
 * composable lambda in this object. mainWindow creates a single TranslationController and loads
 * the icon. It then opens a centred window, ties closing the controller to both the close request
 * and disposal, and renders App inside the app theme. The remaining lambdas fill button content
 * slots: no-argument ones go to IconButton, and the ones taking a RowScope go to Button and
 * TextButton, which is why they take that scope and ignore it.
 */
package com.meldator.anantrans

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import java.awt.Dimension
import org.jetbrains.skia.Image

/**
 * Each lambda is built once and reused: the compiler memoises these non-capturing composable
 * lambdas itself.
 */
object MainComposables {
  /**
   * remember keeps one controller for the life of this composition; it is created before the
   * window so both close paths below reach the same instance.
   */
  internal val mainWindow = @Composable { scope: ApplicationScope ->
    val controller = remember { TranslationController() }
    // A missing resource yields null and the window shows no custom icon; use closes the stream
    // after reading.
    val appIcon = remember {
      // Skia decodes the PNG bytes once inside remember, and the result is wrapped as a painter
      // for the window icon.
      Main::class.java.getResourceAsStream("/anantrans.png")?.use { stream ->
        BitmapPainter(Image.makeFromEncoded(stream.readBytes()).toComposeImageBitmap())
      }
    }
    // The window opens centred at 940×780 dp.
    val windowState = rememberWindowState(
      position = WindowPosition.Aligned(Alignment.Center),
      width = 940.dp,
      height = 780.dp,
    )
    // Keying remember on controller and scope gives the window one stable close callback unless
    // either of them changes.
    Window(
      onCloseRequest = remember(controller, scope) {
        {
          // close() runs here and again from onDispose when the window leaves composition, so it
          // must tolerate a second call.
          controller.close()
          // The controller is closed before exiting so its shutdown runs while the application is
          // still alive.
          scope.exitApplication()
        }
      },
      state = windowState,
      title = "AnanTrans",
      icon = appIcon,
    ) {
      // The Unit key runs this once, after the AWT window exists; the 940×780 start size stays
      // above this floor.
      LaunchedEffect(Unit) {
        window.minimumSize = Dimension(720, 620)
      }
      // Covers the window leaving composition without a close request, so the controller is still
      // released.
      DisposableEffect(Unit) {
        onDispose {
          controller.close()
        }
      }
      // AppTest wraps App in the same colour scheme and typography, so tests see the same styles
      // as the real window.
      MaterialTheme(
        colorScheme = AnanColors,
        typography = AnanTypography,
      ) {
        App(controller = controller)
      }
    }
  }

  /**
   * Tests find buttons by these content descriptions, e.g. "设置" opens settings and "交换语言" swaps,
   * so renaming one breaks the matching test.
   */
  internal val settingsIcon = @Composable { ->
    Icon(imageVector = Icons.Outlined.Settings, contentDescription = "设置")
  }

  internal val swapLanguagesIcon = @Composable { ->
    Icon(imageVector = Icons.Outlined.SwapVert, contentDescription = "交换语言")
  }

  internal val clearTextIcon = @Composable { ->
    Icon(imageVector = Icons.Outlined.Clear, contentDescription = "清空")
  }

  /**
   * Tests click this button by its visible text, as they do with "Retry" below.
   */
  internal val pasteLabel = @Composable { _: RowScope ->
    Text(text = "Paste")
  }

  internal val copyTranslationIcon = @Composable { ->
    Icon(imageVector = Icons.Outlined.ContentCopy, contentDescription = "复制译文")
  }

  internal val retryLabel = @Composable { _: RowScope ->
    Text(text = "Retry")
  }

  /**
   * The icon has no description because the adjacent text already labels the button.
   */
  internal val clearHistoryLabel = @Composable { _: RowScope ->
    Icon(
      imageVector = Icons.Outlined.DeleteOutline,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
    )
    // Keeps 8dp between the icon and its label.
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = "清空历史", fontFamily = SongTypeface)
  }

  internal val agreementLabel = @Composable { _: RowScope ->
    Text(text = "用户协议", fontFamily = SongTypeface)
  }

  internal val licensesLabel = @Composable { _: RowScope ->
    Text(text = "开源许可", fontFamily = SongTypeface)
  }
}
