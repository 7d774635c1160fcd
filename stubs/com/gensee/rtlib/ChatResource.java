// Stand-in for the Gensee SDK's ChatResource, which no registry here serves. The chat resources it
// prepares have no part in this app's files, so it does nothing.
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {
    public static void initChatResource(Context context) {
    }
}
