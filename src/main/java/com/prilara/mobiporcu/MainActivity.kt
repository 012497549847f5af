/*
 * Sets up the app's main screen with a navigation drawer and builds an app-bar configuration that
 * treats four destinations as top level, rebuilding it when the activity restarts. On each resume,
 * if the shared MobiPorcu user has no code, it tries to reload that user from the local database
 * and reports the attempt to Sentry; when there is none, it asks for a user code and password and
 * signs in with the server.
 */
package com.prilara.mobiporcu

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.ui.AppBarConfiguration
import io.sentry.Sentry
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.prilara.mobiporcu.MbprcuModel.SynchroResult
import com.prilara.mobiporcu.MobiPorcu.Companion.CHANNEL_ID
import com.prilara.mobiporcu.MobiPorcu.Companion.mBluetoothAdapter
import com.prilara.mobiporcu.MobiPorcu.Companion.mDevice
import com.prilara.mobiporcu.MobiPorcu.Companion.mIsConnected
import com.prilara.mobiporcu.MobiPorcu.Companion.mIsListening
import com.prilara.mobiporcu.MobiPorcu.Companion.mSynchro
import com.prilara.mobiporcu.MobiPorcu.Companion.mUser
import com.google.gson.Gson
import io.sentry.Breadcrumb
import io.sentry.SentryLevel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {

    private lateinit var appBarConfiguration: AppBarConfiguration

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        try {
            // sin navegación hacia arriba fuera de los destinos principales
            val topLevelDestinationIds: Set<Int> = setOf(
                    R.id.nav_home, R.id.nav_choose,
                    R.id.nav_slideshow, R.id.nav_tools)
            // If building the configuration fails, the error goes to Sentry and
            // appBarConfiguration stays uninitialized, so any later read of it would throw.
            appBarConfiguration = AppBarConfiguration.Builder(topLevelDestinationIds)
                    .setDrawerLayout(drawerLayout)
                    .setFallbackOnNavigateUpListener { false }
                    .build()
        } catch (e: Exception) {
            Sentry.captureException(e)
        }

    }

    override fun onResumeFragments () {
        super.onResumeFragments()
    }

    override fun onResume() {
        super.onResume()
        if (MobiPorcu.mUser.User_code == null) {
            try {
                val myDb = DatabaseHandler(this, MobiPorcu.dbVersion)
                if (myDb.isTableExists("User_cfl", true)) {
                    val users = myDb.listOfUser()
                    // Rows are read in order and each row with a code replaces mUser, so the last
                    // such row wins. A row without a code ends onResume at once, with no report.
                    for (myU in users) {
                        if (myU.User_code == null) {
                            return
                        } else
                            MobiPorcu.mUser = myU
                    }
                }
                if (MobiPorcu.mUser.User_code == null)
                    signIn(myDb)
                // This line runs whenever the loop finishes or the table is missing, so the catch
                // below logs and reports every reload that does not take the early return.
                throw Exception("MobiPorcu.mUser.User_code null onResume reloading mUser")
            } catch (e: Exception) {
                Log.e("Error", e.message)
                Sentry.captureException(e)
            }
        }
    }

    /**
     * Asks for the user code and password and checks them with the server: an accepted user is
     * stored in User_cfl with the name the server answers, and the home screen's synchronisation
     * runs for it. The dialog stays until a user is accepted.
     */
    private fun signIn(myDb: DatabaseHandler) {
        val mDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_login, null)
        val dialog = AlertDialog.Builder(this).setTitle("Connexion").setView(mDialogView).setCancelable(false).create()
        mDialogView.findViewById<Button>(R.id.btn_login).setOnClickListener {
            val userCode = mDialogView.findViewById<EditText>(R.id.edit_user_code).text.toString()
            val userPwd = mDialogView.findViewById<EditText>(R.id.edit_user_pwd).text.toString()
            if (userCode.isEmpty() || userPwd.isEmpty()) {
                Toast.makeText(this, "Veuillez saisir le code utilisateur et le mot de passe", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            mbprcuService.login(userCode, userPwd).enqueue(object : Callback<String> {
                override fun onFailure(call: Call<String>, t: Throwable) {
                    Toast.makeText(this@MainActivity, "Erreur: $t", Toast.LENGTH_SHORT).show()
                }
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    if (!response.isSuccessful || response.body() == null) {
                        Toast.makeText(this@MainActivity, "Code utilisateur ou mot de passe refusé", Toast.LENGTH_SHORT).show()
                        return
                    }
                    myDb.insertNewUser(response.body()!!, userCode, userPwd)
                    MobiPorcu.mUser = myDb.checkIfUserIsLogged(userCode)
                    dialog.dismiss()
                    initialisationSynchro(this@MainActivity, myDb, this@MainActivity, null, findViewById(R.id.img_bt), findViewById(R.id.img_synchro))
                }
            })
        }
        dialog.show()
    }

    override fun onRestart() {
        super.onRestart()
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        try {
            // sin navegación hacia arriba fuera de los destinos principales
            val topLevelDestinationIds: Set<Int> = setOf(
                    R.id.nav_home, R.id.nav_choose,
                    R.id.nav_slideshow, R.id.nav_tools)
            // Builds the same configuration as onCreate again when the activity returns after
            // being stopped.
            appBarConfiguration = AppBarConfiguration.Builder(topLevelDestinationIds)
                    .setDrawerLayout(drawerLayout)
                    .setFallbackOnNavigateUpListener { false }
                    .build()
        } catch (e: Exception) {
            Sentry.captureException(e)
        }
    }
}

val mbprcuService: MbprcuClass by lazy {
    MbprcuClass.create()
}

fun initialisationSynchro(context: Context, myDb: DatabaseHandler, activity: Activity, receiveBtMsg:((String) -> Unit)?=null, img_bt: ImageView, img_synchro:ImageView){
    val mDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_synchro, null)

    val  builder = AlertDialog.Builder(context)
        .setTitle("Synchronisation en cours")
        .setView(mDialogView)

    val  dialog : AlertDialog = builder.create()

    val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    //Vérifiaction de la connectivité
    if(cm.activeNetworkInfo != null){
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        val isConnected: Boolean = activeNetwork?.isConnected!!
        if (isConnected) {
            //La synchro dépend de la date du dernier chargement.
            //Si la dernière date est null alors la synchro est obligatoire
            try {
                if(mUser.User_code==null){
                    val users = myDb.listOfUser()
                    for(currentUser in users){
                        if(currentUser.User_code==null){
                            return
                        }
                        mUser = currentUser
                    }
                    if(mUser.User_code==null){
                        throw Exception("MobiPorcu.mUser.User_code null")
                    }
                }
                if (mUser.Last_dbts != null && mUser.Last_dbts != "0") {
                    if (myDb.getNbrOfFormuleChanges() == 0 && myDb.getNbrOfAnimalChanges() == 0 && myDb.getNbrOfEvtChanges() == 0) {
                        //Si entre la dernière date et la date actuelle il y'a eu des changements sur le site alors la synchro est obligatoire
                        val call = mbprcuService.check_synchro(mUser.User_code!!, mUser.Last_dbts!!)
                        call.enqueue(object : Callback<String> {
                            override fun onFailure(
                                call: Call<String>,
                                t: Throwable
                            ) {
                                Sentry.captureException(t)
                            }
                            override fun onResponse(
                                call: Call<String>,
                                response: Response<String>
                            ) {
                                if (response.isSuccessful) {
                                    if (response.body() == "ALREADY_UP_TO_DATE") {
                                        mSynchro = true
                                        try {
                                            img_synchro.setImageDrawable(
                                                ContextCompat.getDrawable(
                                                    context,
                                                    R.drawable.ic_synchro_on
                                                )
                                            )
                                        } catch (e: Exception) {
                                            Log.e("Crash: ", e.message)
                                        }

                                    }else if (response.body() == "NEED_TO_UPDATE"){
                                        mSynchro = false
                                        try {
                                            img_synchro.setImageDrawable(
                                                ContextCompat.getDrawable(
                                                    context,
                                                    R.drawable.ic_synchro_off
                                                )
                                            )
                                        } catch (e: Exception) {
                                            Log.e("Crash: ", e.message)
                                        }
                                        synchro(
                                            context,
                                            myDb,
                                            activity,
                                            receiveBtMsg,
                                            img_bt,
                                            img_synchro,
                                            dialog
                                        )
                                    }
                                }
                            }
                        })
                    } else {
                        synchro(context, myDb, activity, receiveBtMsg, img_bt, img_synchro, dialog)
                    }
                } else {
                    synchro(context, myDb, activity, receiveBtMsg, img_bt, img_synchro, dialog)
                }
            }
            catch (e:Exception){
                Sentry.captureException(e)

            }
        }
    }
}
fun synchro(
    context: Context,
    myDb: DatabaseHandler,
    activity: Activity,
    receiveBtMsg:((String) -> Unit)?=null,
    img_bt: ImageView,
    img_synchro:ImageView,
    dialog: AlertDialog
) {
    dialog.show()
    val synchroEntry : String
    val listAnimal = myDb.listNoUpdatedAnimals()
    val listEvt = myDb.listNoUpdatedEvts()
    val listFormule = myDb.listNoUpdatedFormule()
    synchroEntry = """{
            "animals": ${Gson().toJson(listAnimal)},
            "evts": ${Gson().toJson(listEvt)},
            "formules": ${Gson().toJson(listFormule)}
        }"""
    val synchroJson = Gson().fromJson(synchroEntry, SynchroClass::class.java)
    val synchroEntryToJson = Gson().toJson(synchroJson)
    Log.i("Home","Synchro String : $synchroEntryToJson")
    val breadcrumbSynchroEntry = Breadcrumb().apply {
        category = "synchro"
        message = synchroEntryToJson
        level = SentryLevel.INFO
    }
    Sentry.addBreadcrumb(breadcrumbSynchroEntry)
    val call = mbprcuService.synchro(mUser.User_code!!,mUser.Last_dbts!!,synchroEntryToJson)
    call.enqueue(object : Callback<SynchroResult>{
        override fun onFailure(call: Call<SynchroResult>, t: Throwable) {
            Toast.makeText(context,"Erreur: $t", Toast.LENGTH_SHORT).show()
            mSynchro = false
            dialog.dismiss()
            img_synchro.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_synchro_off))
            Sentry.captureException(t)
        }

        override fun onResponse(
            call: Call<SynchroResult>,
            response: Response<SynchroResult>
        ) {
            if (response.isSuccessful) {
                Toast.makeText(context, "Synchro réussie", Toast.LENGTH_SHORT).show()
                mSynchro = true
                img_synchro.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_synchro_on))
                updateDb(response.body()!!,dialog,context,myDb,activity,receiveBtMsg,img_bt)
            }
            else {
                Toast.makeText(context, "Synchro échouée", Toast.LENGTH_SHORT).show()
                try {
                    throw Exception("Synchro échouée")
                }
                catch (e:Exception){
                    Sentry.captureException(e)
                    mSynchro = false
                    dialog.dismiss()
                    img_synchro.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_synchro_off))
                }
            }
        }
    })

}
private fun updateDb(
    data: SynchroResult,
    dialog: AlertDialog,
    context: Context,
    myDb: DatabaseHandler,
    activity: Activity,
    receiveBtMsg:((String) -> Unit)?=null,
    img_bt: ImageView
) {
    myDb.setAllUpdated()
    myDb.insertAllAnimals(data.animals)
    myDb.insertAllEvts(data.evts)
    myDb.insertAllBoucles(data.boucles)
    data.lieux.forEach {
        if(myDb.checkLieu(it.ID_Lieu) == null){
            myDb.insertLieu(
                id_lieu = it.ID_Lieu,
                nom = it.Nom!!,
                inao = it.Inao!!,
                nb_porcelets = it.Nb_porcelets!!,
                utilisable = it.Utilisable!!,
                surface = it.Surface!!)
        }else{
            myDb.updateLieu(
                id_lieu = it.ID_Lieu,
                nom = it.Nom!!,
                inao = it.Inao!!,
                nb_porcelets = it.Nb_porcelets!!,
                utilisable = it.Utilisable!!,
                surface = it.Surface!!)
        }
    }
    myDb.insertAllParentes(data.parente)
    myDb.insertAllFormules(data.formules)
    //Envoie des notifications
    var i = 0
    data.alertes.forEach {
        showNotification(i, it,context, activity)
        i++
    }
    print(data.user)
    myDb.updateUser(data.user.User!!,
        data.user.User_code!!,
        data.user.User_pwd!!,
        data.user.Last_dbts!!,
        data.user.Mac_baton!!,
        data.user.EID_agrement!!
    )
    mUser = myDb.checkIfUserIsLogged(data.user.User_code!!)

    val breadcrumbSynchroResult = Breadcrumb().apply {
        category = "baton"
        message = "update ${data.user.Mac_baton!!}"
        level = SentryLevel.INFO
    }
    Sentry.addBreadcrumb(breadcrumbSynchroResult)
    val breadcrumbMobiPorcuUser = Breadcrumb().apply {
        category = "baton"
        message = "update ${mUser.Mac_baton}"
        level = SentryLevel.INFO
    }
    Sentry.addBreadcrumb(breadcrumbMobiPorcuUser)
    dialog.dismiss()
}
fun  showNotification(notificationId: Int, notificationText: String, context: Context, activity: Activity){
    val notificationManager = NotificationManagerCompat.from(context)
    val collapsedView = RemoteViews(activity.packageName, R.layout.notification_collapsed)
    val expandedView = RemoteViews(activity.packageName, R.layout.notification_expanded)

    collapsedView.setTextViewText(R.id.text_collapsed, notificationText)
    expandedView.setTextViewText(R.id.text_expanded, notificationText)

    val notification = NotificationCompat
        .Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.mbprcu_logo)
        .setCustomContentView(collapsedView)
        .setCustomBigContentView(expandedView)
        .build()
    notificationManager.notify(notificationId,notification)
}
fun getDevice(deviceAddress:String,context: Context, receiveBtMsg:((String) -> Unit), img_bt: ImageView) {
    mDevice = null
    if (mBluetoothAdapter == null) {
        Toast.makeText(context, "Cet appareil ne supporte pas le bluetooth", Toast.LENGTH_SHORT)
            .show()
        return
    }
    val mPairedDevice: Set<BluetoothDevice> = mBluetoothAdapter?.bondedDevices!!
    if (mPairedDevice.isEmpty()) {
        Toast.makeText(context, "Pas d'appareils Bluetooth", Toast.LENGTH_SHORT).show()
    }
    for (device in mPairedDevice) {
        if (device.address == deviceAddress) {
            mDevice = device
        }
    }
    if (mDevice == null) {
        Toast.makeText(context, "Connexion au lecteur BT impossible", Toast.LENGTH_LONG).show()
        return
    } else {
        Log.i("CREATE", "Home Fragment")
        if (!mIsConnected)
            img_bt.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_bt_search
                )
            )
        mIsListening = true
        BluetoothService(context, receiveBtMsg, img_bt).createService()
    }
}