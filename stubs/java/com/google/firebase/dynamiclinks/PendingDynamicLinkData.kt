// Stand-in for Firebase Dynamic Links' pending link (see FirebaseDynamicLinks): the deep link it
// carries.
package com.google.firebase.dynamiclinks

import android.net.Uri

class PendingDynamicLinkData(val link: Uri?)
