// Host IDE stand-in: an intention preview.
package com.jetbrains.ide.model.popups

class RdIntentionPreviewInfo
