// Stand-in for the Gensee SDK's chat resources, which no job here uses: it does nothing.
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {
    public static void initChatResource(Context context) {
    }
}
