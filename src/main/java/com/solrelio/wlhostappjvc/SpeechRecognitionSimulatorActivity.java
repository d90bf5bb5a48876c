/*
 * Lets a user trigger speech commands by tapping them instead of speaking. onCreate wires the
 * phrase list, the refresh button and the grammar spinner, then binds to the host's WLService.
 * Once connected, it switches the speech manager into simulator mode, restarts the Android
 * recognizer around that switch and loads the simulator's phrases. loadPhrases groups phrases by
 * grammar name and feeds the spinner and the list, and a tap sends the chosen phrase to
 * activatePhrase. m_srManagerPrivate is assigned and cleared inside blocks synchronized on the
 * activity, the same lock that the refresh button and onDestroy take.
 */
package com.solrelio.wlhostappjvc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import com.solrelio.srmanager.SpeechPhrase;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.utils.ServiceHandler;
import com.solrelio.weblinkjvc.service.WLService;
import com.solrelio.wlhostlib.WLAndroidSpeechRecognition;
import com.solrelio.wlsrmanager.interfaces.IWLSRManager_Private;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class SpeechRecognitionSimulatorActivity extends Activity
{
    /**
     * Binder proxy to the speech manager. It is null until the service connects and again after it
     * disconnects, and each handler checks it before use.
     */
    private IWLSRManager_Private m_srManagerPrivate;
    private ListView m_listViewallPhrases;
    private Spinner m_spinnerSelectGrammar;
    private Button m_btnRefreshPhrases;
    
    /**
     * Maps each non-empty grammar name to its phrases, in the order the service returned them; it
     * is rebuilt on every load.
     */
    private HashMap<String, LinkedList<SpeechPhrase>> groupOfPhrases = new HashMap<>();
    /**
     * Label for the spinner's first entry, which stands for all phrases rather than for one
     * grammar.
     */
    private String m_allGrammar;
    
    /**
     * Every phrase from the last successful load, including those without a group name.
     */
    private SpeechPhrase[] m_allPhrases;

    /** The connection bound in onCreate, unbound in onDestroy. */
    private ServiceConnection m_serviceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        m_allGrammar = getString(R.string.all_commands);
        
        setContentView(R.layout.activity_speech_recognition_simulator);

        m_listViewallPhrases = findViewById(R.id.all_phrases);
        m_listViewallPhrases.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The list adapters are built from SpeechPhrase arrays, so the clicked item casts
                // back to a SpeechPhrase.
                SpeechPhrase phrase = (SpeechPhrase)m_listViewallPhrases.getItemAtPosition(position);
                if (m_srManagerPrivate != null && phrase != null)
                {
                    try
                    {
                        // A failure to reach the service is ignored, and the tap simply has no
                        // effect.
                        m_srManagerPrivate.activatePhrase(phrase);
                    }
                    catch (RemoteException e)
                    {
                    }
                }
            }
        });

        m_btnRefreshPhrases = findViewById(R.id.refresh_all_phrases);
        m_btnRefreshPhrases.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Takes the same lock as the service callbacks, so a disconnect cannot clear the
                // manager between the null check and loadPhrases.
                synchronized (SpeechRecognitionSimulatorActivity.this)
                {
                    if (m_srManagerPrivate != null)
                    {
                        loadPhrases();
                    }
                }
            }
        });
        
        m_spinnerSelectGrammar = findViewById(R.id.select_grammar);
        m_spinnerSelectGrammar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                String selectedGrammarName = m_spinnerSelectGrammar.getItemAtPosition(position).toString();
                // The first spinner entry is the all-commands label and shows every phrase; any
                // other entry is a key of groupOfPhrases and shows only that grammar's phrases.
                if (selectedGrammarName.equals(m_allGrammar))
                {
                    m_listViewallPhrases.setAdapter(
                            new ArrayAdapter(SpeechRecognitionSimulatorActivity.this, android.R.layout.simple_list_item_1, m_allPhrases));
                }
                else
                {
                    m_listViewallPhrases.setAdapter(
                            new ArrayAdapter(SpeechRecognitionSimulatorActivity.this, android.R.layout.simple_list_item_1, groupOfPhrases.get(selectedGrammarName).toArray(new SpeechPhrase[0])));                    
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
        
        // The connection is stored in m_serviceConnection as part of the call, so onDestroy can
        // unbind the same object.
        ServiceHandler.bindService(WEBLINK.getInstance().getContext(), 
                                   "com.solrelio.weblink.service.interfaces.IWLSpeechRecognitionPrivate", 
                                   HostApp.class.getPackage().getName(), 
                                   WLService.class.getName(), 
                                   m_serviceConnection = new ServiceConnection()
                                   {
                                       @Override
                                       public void onServiceConnected(ComponentName name, IBinder service)
                                       {
                                           // The order of steps matters: record whether the
                                           // Android recognizer was running, stop it, switch the
                                           // manager to the simulator, then start the recognizer
                                           // whether or not it had been running. If any of the
                                           // first steps throws, nothing further is attempted.
                                           synchronized (SpeechRecognitionSimulatorActivity.this)
                                           {
                                               m_srManagerPrivate = IWLSRManager_Private.Stub.asInterface(service);
                                               
                                               try
                                               {
                                                   wasSRManagerActive = WLAndroidSpeechRecognition.getInstance().isActive();
                                                   if (wasSRManagerActive)
                                                   {
                                                       WLAndroidSpeechRecognition.getInstance().deactivate();
                                                   }
                                                   m_srManagerPrivate.activateSimulator();
                                               }
                                               catch (Exception e)
                                               {
                                                   return;
                                               }

                                               // If restarting the recognizer fails, the simulator
                                               // is switched off again and no phrases are loaded.
                                               try
                                               {
                                                   WLAndroidSpeechRecognition.getInstance().activate();                                                       
                                               }
                                               catch (Exception e)
                                               {
                                                   try
                                                   {
                                                       m_srManagerPrivate.deactivateSimulator();
                                                   }
                                                   catch (Exception e1)
                                                   {
                                                   }
                                                   
                                                   return;
                                               }
                                               
                                               // Runs under the lock, and only after both switches
                                               // have succeeded.
                                               loadPhrases();
                                           }
                                       }

                                       @Override
                                       public void onServiceDisconnected(ComponentName name)
                                       {
                                           synchronized (SpeechRecognitionSimulatorActivity.this)
                                           {
                                               // After a disconnect, the UI handlers and onDestroy
                                               // skip every service call.
                                               m_srManagerPrivate = null;
                                           }
                                       }
                                   });
    }

    @Override
    protected void onDestroy()
    {
        // Undoes onServiceConnected: stop the recognizer, leave simulator mode, then restart the
        // recognizer only if it was running before the switch. Each step has its own try block so
        // a failure does not stop the later steps.
        synchronized (SpeechRecognitionSimulatorActivity.this)
        {
            if (m_srManagerPrivate != null)
            {
                try
                {
                    WLAndroidSpeechRecognition.getInstance().deactivate();                                                       
                }
                catch (Exception e)
                {
                }

                try
                {
                    m_srManagerPrivate.deactivateSimulator();
                }
                catch (Exception e)
                {
                }

                // The restore has a try block of its own, so a failure stopping the simulator does
                // not leave recognition off.
                try
                {
                    if (wasSRManagerActive)
                    {
                        // Cleared before activating, so the restore happens at most once.
                        wasSRManagerActive = false;
                        WLAndroidSpeechRecognition.getInstance().activate();                                                       
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
        // Unbinds outside the lock, after all service calls are finished.
        WEBLINK.getInstance().getContext().unbindService(m_serviceConnection);
        super.onDestroy();
    }
    
    /**
     * Fetches the simulator phrases and rebuilds the grammar map and both adapters. Callers hold
     * the activity lock and have checked that the manager is non-null.
     */
    private void loadPhrases()
    {
        try
        {
            // This is the only remote call; if it throws, the earlier phrases, groups and adapters
            // stay as they were, because nothing is changed before it returns.
            m_allPhrases = m_srManagerPrivate.getSimulatorPhrases();
            groupOfPhrases.clear();
            
            for (SpeechPhrase phrase : m_allPhrases)
            {
                // Phrases with a null or empty group name appear only under the all-commands
                // entry.
                if (phrase.getGroupName() == null || phrase.getGroupName().isEmpty())
                {
                    continue;
                }

                if (!groupOfPhrases.containsKey(phrase.getGroupName()))
                {
                    groupOfPhrases.put(phrase.getGroupName(), new LinkedList<SpeechPhrase>());
                }
                
                groupOfPhrases.get(phrase.getGroupName()).add(phrase);
            }
            
            // Slot 0 holds the all-commands label, and groups fill slots 1 onward in HashMap key
            // order, which is not sorted. Example: groups "nav" (2 phrases) and "media" (1), plus
            // one ungrouped phrase, give a 3-element array and 4 phrases under all-commands.
            int i = 1;
            String[] grammarGroups = new String[groupOfPhrases.size() + 1];
            grammarGroups[0] = m_allGrammar;
            Iterator<String> itr = groupOfPhrases.keySet().iterator();
            while (itr.hasNext())
            {
                grammarGroups[i++] = itr.next();
            }
            
            m_spinnerSelectGrammar.setAdapter(
                    new ArrayAdapter(SpeechRecognitionSimulatorActivity.this, android.R.layout.simple_spinner_dropdown_item, grammarGroups));
            
            m_listViewallPhrases.setAdapter(
                    new ArrayAdapter(SpeechRecognitionSimulatorActivity.this, android.R.layout.simple_list_item_1, m_allPhrases));
        }
        catch (RemoteException e)
        {
        }
    }
    
    /**
     * Whether the Android recognizer was active when simulator mode was switched on. It is set in
     * onServiceConnected and read by onDestroy to decide whether to restart the recognizer.
     */
    private boolean wasSRManagerActive;
}
