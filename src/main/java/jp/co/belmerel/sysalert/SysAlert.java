/*
 * Shows a native two-button Android dialog for Unity and reports the user's choice back to a named
 * GameObject method via UnitySendMessage. Init must store the target object and method names
 * before Show2Button is called, and Destroy clears them. Both fields are read when a button is
 * clicked, not when the dialog is built. The positive button sends "0" and the negative button
 * sends "1".
 */
package jp.co.belmerel.sysalert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

public class SysAlert
{
    private String gameObjectName;
    private String callbackMethodName;
    
    public void Destroy()
    {
        gameObjectName = null;
        callbackMethodName = null;
    }
    
    public void Init(String inGameObjectName, String inCallbackMethodName)
    {
        gameObjectName = inGameObjectName;
        callbackMethodName = inCallbackMethodName;
    }
    
    public void Show2Button(
        final String message,
        final String positiveLabel,
        final String negativeLabel)
    {
        // メインスレッドで処理をすることを保証する
        Activity activity = UnityPlayer.currentActivity;
        // The builder, listeners and show call all run inside this Runnable, so the whole dialog
        // is created and displayed on the activity's UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // ダイアログの作成：は以下を組み合わせて行う
                AlertDialog.Builder dialogBuilder =
                   new AlertDialog.Builder(activity);
                
                // ①：タイトル・メッセージ等の設定
                dialogBuilder.setMessage(message);
                
                // ②：ボタンの設定
                dialogBuilder.setPositiveButton(positiveLabel,
                   new DialogInterface.OnClickListener() {
                       
                       // ボタンを押した時の処理：ここからUnity側へ通知
                       @Override
                       public void onClick(DialogInterface dialog, int which)
                       {
                           // The fields are read at click time, so the names current at that
                           // moment, not those current at Show2Button, decide where the message
                           // goes.
                           UnityPlayer.UnitySendMessage(gameObjectName,
                              callbackMethodName, "0");
                       }
                   });
                
                dialogBuilder.setNegativeButton(negativeLabel,
                   new DialogInterface.OnClickListener() {
                       
                       // ボタンを押した時の処理：ここからUnity側へ通知
                       @Override
                       public void onClick(DialogInterface dialog, int which)
                       {
                           UnityPlayer.UnitySendMessage(gameObjectName,
                              callbackMethodName, "1");
                       }
                   });
                
                // ダイアログの作成・表示
                dialogBuilder.setCancelable(false);
                // Because the dialog is not cancelable, the back key and outside taps cannot close
                // it. Only one of the two buttons dismisses it, so each dialog leads to exactly
                // one message to Unity.
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
            }
        });
    }
}
