/*
 * Sends the app's block-screen or resume-screen broadcast, restricted to this package by
 * setPackage, and pairs each one with a bubble request to ScreenWorkerService: blocking turns the
 * bubble on and resuming turns it off.
 */
package tv.shou.android.service;

import android.content.Context;
import android.content.Intent;

public class ScreenBroadcasts {

    public static void blockScreen(Context context) {

        Intent intent = new Intent("tv.shou.android.action.block_screen");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);

        ScreenWorkerService.requestBubbleOn(context);
    }

    public static void resumeScreen(Context context) {

        Intent intent = new Intent("tv.shou.android.action.resume_screen");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);

        ScreenWorkerService.requestBubbleOff(context);
    }
}
