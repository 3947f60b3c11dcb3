/*
 * Renders the main screen as a composable function object: an optional status banner, the grid of
 * text items, an optional file manager, and a text-item editor whose form depends on orientation.
 * All state lives in Compose state holders passed to the constructor, so reading their values
 * inside invoke makes the screen recompose when they change. The callbacks given to GridView and
 * FileManagerView are built from those same holders, so each view changes the shared items list,
 * editor flags and banner rather than keeping copies. The editor appears only while showEditor is
 * true and editingItem is non-null.
 */
package com.telveren.sketchbookduo

import android.content.Context
import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.telveren.sketchbookduo.ui.grid.GridScreenViewModel
import com.telveren.sketchbookduo.ui.grid.GridView

/**
 * Implements the composable function type taking PaddingValues, so an instance can be passed
 * wherever such content is expected; it keeps no state of its own, only references to holders and
 * services owned by the caller.
 */
class MainScreenContent(
    private val gridVm: GridScreenViewModel,
    private val itemsState: SnapshotStateList<TextItem>,
    private val editingItem: MutableState<TextItem?>,
    private val showEditor: MutableState<Boolean>,
    private val showFileManager: MutableState<Boolean>,
    private val context: Context,
    private val bannerMessage: MutableState<String?>,
    private val bannerIsError: MutableState<Boolean>,
    private val isDeviceConnected: State<Boolean>,
    private val wifiTracker: WifiManagerTracker,
    private val hasLocationPermission: MutableState<Boolean>,
    private val sendScope: kotlinx.coroutines.CoroutineScope,
    private val mb3Manager: MB3ConnectionManager
) : @androidx.compose.runtime.Composable (PaddingValues) -> Unit {

    @androidx.compose.runtime.Composable
    override fun invoke(innerPadding: PaddingValues) {
        // The banner exists only while bannerMessage is non-null; setting it to null removes the
        // whole overlay.
        bannerMessage.value?.let { msg ->
            androidx.compose.foundation.layout.Box(
                modifier = Modifier.padding(innerPadding).fillMaxSize(),
                contentAlignment = Alignment.TopCenter
            ) {
                // Sits 12 dp below the top of the padded area, and bannerIsError picks one of two
                // background colours.
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .background(
                            if (bannerIsError.value) Color(0xFFD32F2F) else Color(0xFF388E3C),
                            RoundedCornerShape(8.dp)
                        )
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                ) { Text(msg, color = Color.White) }
            }
        }

        // Callbacks wrapped in remember keep one instance across recompositions while their keyed
        // state holders stay the same objects; the others are created anew on every recomposition.
        // isTextItemEditorOpen repeats the condition that opens the editor below, so the grid and
        // the editor agree.
        GridView(
            kind = gridVm.gridKind,
            onGridChanged = GridKindChange(gridVm),
            onGridTap = remember(itemsState, editingItem, showEditor) { NewTextItemAt(itemsState, editingItem, showEditor) },
            onItemTap = remember(editingItem, showEditor) { EditTextItem(editingItem, showEditor) },
            onItemMove = MoveTextItem,
            onOpenFileManager = remember(showFileManager) { ShowFileManager(showFileManager) },
            isDeviceConnected = isDeviceConnected.value,
            onWifiClick = WifiRefreshAction(wifiTracker, hasLocationPermission, sendScope, bannerIsError, bannerMessage),
            onWifiLongPress = OpenWifiSettings(context),
            onSendStm = SendStmAction(mb3Manager),
            onOrigin = SendOriginAction(sendScope, mb3Manager, bannerIsError, bannerMessage),
            isTextItemEditorOpen = showEditor.value && editingItem.value != null,
            itemsState = itemsState,
            modifier = Modifier.padding(innerPadding).fillMaxSize()
        )

        // FileManagerView is composed only inside this branch, so isPresented is always true when
        // it is called.
        if (showFileManager.value) {
            FileManagerView(
                context = context,
                isPresented = true,
                onDismiss = remember(showFileManager) { CloseFileManagerAction(showFileManager) },
                onLoad = LoadFileAction(context, itemsState, showEditor, editingItem, sendScope, bannerIsError, bannerMessage, showFileManager),
                itemsState
            )
        }

        // Read from LocalConfiguration so that a rotation recomposes this code and switches the
        // editor between its two forms.
        val configuration = LocalConfiguration.current
        val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        
        // Both checks are needed: showEditor set to true with a null editingItem shows no editor.
        if (showEditor.value && editingItem.value != null) {
            // In landscape the editor fills the screen, and the BoxWithConstraints scope is passed
            // to the LandscapeEditorContent instance.
            if (isLandscape) {
                androidx.compose.foundation.layout.BoxWithConstraints(
                    modifier = Modifier.fillMaxSize(),
                    content = { LandscapeEditorContent(showEditor, editingItem, itemsState)(this) }
                )
            } else {
                // In portrait the editor is a Dialog with usePlatformDefaultWidth set to false, so
                // the platform's default dialog width is not applied; a dismiss request goes to
                // DismissEditorAction on showEditor.
                androidx.compose.ui.window.Dialog(
                    onDismissRequest = remember(showEditor) { DismissEditorAction(showEditor) },
                    properties = androidx.compose.ui.window.DialogProperties(
                        usePlatformDefaultWidth = false
                    ),
                    content = { DialogEditorContent(showEditor, editingItem, itemsState).invoke() }
                )
            }
        }
    }

}
