/*
 * Shows a modal progress dialog with a message over an activity while work runs. One
 * ProgressDialog is made on the first start and reused by later calls. The cancelable flag is kept
 * in a field so it can be set before or after the dialog exists.
 */
package com.mibevik.nightshooting3.util;

import android.app.Activity;
import android.app.ProgressDialog;

public class BusyIndicatorDialog {
    private Activity m_Activity;
    private ProgressDialog m_ProgressDialog;
    private boolean cancelable = false;

    public BusyIndicatorDialog(Activity ac) {
        m_Activity = ac;
        m_ProgressDialog = null;
    }

    public void setCancelable(boolean en) {
        cancelable = en;
        if( m_ProgressDialog != null ) {
            m_ProgressDialog.setCancelable(cancelable);
            m_ProgressDialog.setCanceledOnTouchOutside(cancelable);
        }
    }

    /**
     * True whenever the dialog has been created but is not showing, so it reports true both after
     * the user cancels it and after dismiss().
     */
    public boolean isCanceled() {
        return ((m_ProgressDialog != null) && m_ProgressDialog.isShowing() == false);
    }
    public boolean isBusy() {
        return ((m_ProgressDialog != null) && m_ProgressDialog.isShowing());
    }

    public void start(String msg) {
        if( m_ProgressDialog == null ) {
            // ダイアログがみつからなければ生成
            m_ProgressDialog = new ProgressDialog(m_Activity);
            m_ProgressDialog.setCancelable(cancelable);
            m_ProgressDialog.setCanceledOnTouchOutside(cancelable);
        }

        m_ProgressDialog.setMessage( msg );
        m_ProgressDialog.show( );
    }

    public void dismiss() {
        if( m_ProgressDialog != null ) {
            if( m_ProgressDialog.isShowing() ) {
                m_ProgressDialog.dismiss();
            }
        }
    }
}
