/*
 * Pairs a current and a back page view with a Handler and a VThread. init creates the handler and
 * passes it to the thread, and uninit destroys that thread, so init must run before uninit.
 */
package com.radaee.view;

import android.os.Handler;
import android.os.Message;

public class PDFPageFlipper
{
    private PDFPageView m_cur;
    private PDFPageView m_back;
    private VThread m_thread;
    private Handler m_hand;
    private final void init()
    {
        // A Handler built with no arguments binds to the Looper of the thread that calls init.
        m_hand = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch( msg.what )
                {
                    case 1:
                        if( msg.arg1 == 1 )
                        {
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
        m_thread = new VThread(m_hand);
    }
    private void uninit()
    {
        m_thread.destroy();
    }
}
