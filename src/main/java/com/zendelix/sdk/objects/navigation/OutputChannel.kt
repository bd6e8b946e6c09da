package com.zendelix.sdk.objects.navigation

/**
 * Where a crossing's announcement goes out: spoken, on the phone's screen or on the watch.
 */
enum class OutputChannel { SPEECH, UI, WATCH }
