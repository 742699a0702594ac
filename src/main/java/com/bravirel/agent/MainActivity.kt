/*
 * Hosts the agent app's single activity and builds its whole UI in one Compose tree, in three
 * layers: a permission gate, then login, then a scaffold whose body is picked by a tab index.
 * State lives in remembered holders. Those holders are passed to helpers such as
 * CargaEstadoAgente, ProgramacionAlertas and SesionVencidaAviso, which run from LaunchedEffect
 * blocks keyed on login and tab changes. Intents asking to open alerts bump a counter on the
 * activity that the composition observes. An opening screen is drawn last so it covers everything,
 * and PermisoUbicacionScreen supplies the blocking permission page.
 */
package com.bravirel.agent

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.CobrosLogica
import com.bravirel.agent.data.CodigosLogica
import com.bravirel.agent.data.ColaCobros
import com.bravirel.agent.data.EstadoCorte
import com.bravirel.agent.data.FotoPerfilAsesor
import com.bravirel.agent.data.LimpiezaTemporales
import com.bravirel.agent.data.MiEstadoAgente
import com.bravirel.agent.data.MisCodigos
import com.bravirel.agent.data.NotificationSoundManager
import com.bravirel.agent.data.SesionVencida
import com.bravirel.agent.data.SessionManager
import com.bravirel.agent.ui.AperturaAsesor
import com.bravirel.agent.ui.actualizacion.ActualizacionCard
import com.bravirel.agent.ui.actualizacion.VersionDeLaApp
import com.bravirel.agent.ui.agenda.AgendaScreen
import com.bravirel.agent.ui.alerts.AlertsScreen
import com.bravirel.agent.ui.caja.ArqueoCajaScreen
import com.bravirel.agent.ui.caja.AvisoCortePendiente
import com.bravirel.agent.ui.carnet.CarnetDigitalDialog
import com.bravirel.agent.ui.carnet.MiCodigoRegistroScreen
import com.bravirel.agent.ui.cartera.MiCarteraScreen
import com.bravirel.agent.ui.comun.AvisoCobrosDeOtraCuenta
import com.bravirel.agent.ui.comun.AvisoSinConexion
import com.bravirel.agent.ui.comun.BarraInferiorZion
import com.bravirel.agent.ui.comun.DestinoMas
import com.bravirel.agent.ui.comun.EncabezadoZion
import com.bravirel.agent.ui.comun.MasScreen
import com.bravirel.agent.ui.comun.Navegacion
import com.bravirel.agent.ui.comun.SubPantalla
import com.bravirel.agent.ui.comun.esRolDeSupervision
import com.bravirel.agent.ui.guia.GuiaCobranzaDialog
import com.bravirel.agent.ui.login.LoginScreen
import com.bravirel.agent.ui.nivel.NivelScreen
import com.bravirel.agent.ui.perfil.MiPerfilScreen
import com.bravirel.agent.ui.perfil.TarjetaActivosPorConfirmar
import com.bravirel.agent.ui.ruta.RutaScreen
import com.bravirel.agent.ui.supervisor.CandadosScreen
import com.bravirel.agent.ui.supervisor.EntregasScreen
import com.bravirel.agent.ui.supervisor.EquipoScreen
import com.bravirel.agent.ui.theme.ZionAgentTheme
import com.bravirel.agent.ui.theme.ZionRed
import kotlin.concurrent.thread
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.ui.comun.MarcaZion
import com.bravirel.agent.ui.comun.zionAreaSegura
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionDarkBg
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary

/**
 * Only the two lateinit fields and the alerts counter live on the activity itself. Every other
 * value is state inside setContent, so it is rebuilt when the activity is recreated unless it goes
 * through rememberSaveable or SessionManager.
 */
class MainActivity : FragmentActivity() {

    /**
     * Assigned in onCreate right after sessionManager, because it is built from it; reading either
     * field before onCreate has run throws UninitializedPropertyAccessException.
     */
    internal lateinit var apiClient: ApiClient
    internal lateinit var sessionManager: SessionManager

    // Aumentamos un contador cada vez que nos piden "abre Alertas".
    // Usamos un contador y no un booleano para poder volver a pedirlo
    // aunque ya estuviera marcado antes: con `true` fijo no cambiaría el
    // estado y no se volvería a disparar el efecto.
    internal var pedidoAbrirAlertas by mutableIntStateOf(0)

    // Si la app ya estaba abierta, Android entrega el intent por aquí en
    // vez de volver a crearla: por eso onNewIntent tiene que marcar la
    // petición igual que onCreate.
    override fun onNewIntent(intent: Intent) {
        // setIntent replaces the stored intent, so later reads of intent see this one rather than
        // the launch intent.
        super.onNewIntent(intent)
        setIntent(intent)
        // The extra defaults to false, so intents without it leave the counter alone. Example: the
        // counter is at 1 and a second such intent arrives; it becomes 2 and the LaunchedEffect
        // keyed on it runs again.
        if (intent.getBooleanExtra("abrir_alertas", false)) {
            pedidoAbrirAlertas++
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Barrer archivos temporales cada vez que arranca la app.
        LimpiezaTemporales.barrer(applicationContext)
        // Protección anti-capturas de pantalla para toda la ventana.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        // La petición se guarda hasta que haya sesión para atenderla.
        if (intent?.getBooleanExtra("abrir_alertas", false) == true) {
            // Incremented before setContent, so the first composition already sees a nonzero
            // value.
            pedidoAbrirAlertas++
        }
        // Both objects must exist before setContent, since the composition reads them on its very
        // first pass.
        sessionManager = SessionManager(applicationContext)
        apiClient = ApiClient(sessionManager)

        // When a branch below returns early, the state declared after it is never composed; that
        // state starts fresh once the branch lets composition through.
        setContent {
            // El modo solar se guarda en el teléfono y aplica a toda la app.
            var solarMode by remember { mutableStateOf(sessionManager.isSolarMode) }

            // Presentación al arrancar; al continuar se marca como vista en
            // las preferencias.
            var mostrarApertura by rememberSaveable { mutableStateOf(true) }
            // A private preferences file used only for UI flags; remember keeps the same handle
            // across recompositions.
            val preferencias = remember {
                getSharedPreferences("zion_agente_ui", MODE_PRIVATE)
            }
            // Captured once when first composed. The write made in the continue callback does not
            // change this value, so it only affects later launches.
            val openingSeenPermanently =
                remember { preferencias.getBoolean("apertura_vista", false) }

            // The Box stacks its children: the themed app first, then the opening screen on top
            // whenever mostrarApertura is true.
            Box(modifier = Modifier.fillMaxSize()) {
                // solarMode is read here as state, so toggling it recomposes the whole themed
                // tree.
                ZionAgentTheme(solarMode) {
                    // The initial value reflects the current grant. After that it changes
                    // through the permission launcher callback and on every resume.
                    var ubicacionOk by remember { mutableStateOf(ubicacionConcedida()) }
                    // Like ubicacionOk, it starts from the current grant and is refreshed by the
                    // launcher callback and on every resume.
                    var permisoNotificaciones by remember {
                        mutableStateOf(avisosConcedidos())
                    }
                    // The result map holds only the permissions that were actually requested in
                    // this launch.
                    val lanzador = rememberLauncherForActivityResult(
                        ActivityResultContracts.RequestMultiplePermissions()
                    ) {
                        // Either location grant is enough, matching ubicacionConcedida. Example:
                        // the user picks approximate location, so the map holds FINE=false and
                        // COARSE=true, and ubicacionOk becomes true.
                        ubicacionOk = it[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                            it[Manifest.permission.ACCESS_COARSE_LOCATION] == true
                        // Re-queried rather than read from the map, because below Android 13
                        // POST_NOTIFICATIONS is never requested and would be missing from it.
                        permisoNotificaciones = avisosConcedidos()
                    }
                    // Al volver a la app (por ejemplo desde los ajustes del sistema) se
                    // vuelven a consultar los permisos.
                    DisposableEffect(Unit) {
                        val observador = LifecycleEventObserver { _, evento ->
                            if (evento == Lifecycle.Event.ON_RESUME) {
                                ubicacionOk = ubicacionConcedida()
                                permisoNotificaciones = avisosConcedidos()
                            }
                        }
                        // Registered on the activity lifecycle, not on the composition, so
                        // ON_RESUME fires when the user comes back from the system settings page
                        // opened below.
                        this@MainActivity.lifecycle.addObserver(observador)
                        // Removing the observer when this part leaves composition stops it from
                        // writing into state that is no longer shown.
                        onDispose { this@MainActivity.lifecycle.removeObserver(observador) }
                    }
                    // Sin ubicación o sin avisos no se muestra nada más que
                    // la pantalla que los pide.
                    if (!ubicacionOk || !permisoNotificaciones) {
                        // Both flags mean "missing": true asks for that permission. Example:
                        // location granted but notifications denied passes false, true.
                        PermisoUbicacionScreen(
                            !ubicacionOk,
                            !permisoNotificaciones,
                            {
                                // Both location permissions are asked for together so the user can
                                // grant either precision. The notification permission exists only
                                // from Android 13, so it is added only there.
                                val permisos = buildList {
                                    add(Manifest.permission.ACCESS_FINE_LOCATION)
                                    add(Manifest.permission.ACCESS_COARSE_LOCATION)
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                        add(Manifest.permission.POST_NOTIFICATIONS)
                                    }
                                }.toTypedArray()
                                // The outcome arrives in the launcher callback. If the system no
                                // longer shows its dialog for a permission denied before, the
                                // result comes back denied and this page stays.
                                lanzador.launch(permisos)
                            },
                            {
                                // The second action opens this app's details page in system
                                // settings, where permanently denied permissions can still be
                                // turned on. The resume observer then picks up the change.
                                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                    data = Uri.fromParts("package", packageName, null)
                                })
                            }
                        )
                        // Returns from the theme lambda, so login, tabs and everything after them
                        // are not composed until both permissions are present.
                        return@ZionAgentTheme
                    }

                    // Kept as a MutableState holder, not just a delegate, because
                    // SesionVencidaAviso, AlertasPendientesAviso, ProgramacionAlertas and
                    // CargaEstadoAgente receive the holder itself.
                    val sesionAbierta = remember { mutableStateOf(sessionManager.isLoggedIn) }
                    var loggedIn by sesionAbierta

                    // Si la sesión venció en el servidor, volver a la
                    // pantalla de inicio de sesión.
                    val vencida = SesionVencida.eventos.collectAsState()
                    // The flow's current value is the starting value. The State object is handed
                    // to SesionVencidaAviso, while the delegate below supplies the effect key.
                    val sesionVencida by vencida
                    // Keyed on the event value, so each new value reruns this block; a value of
                    // zero or less, or being logged out, does nothing.
                    LaunchedEffect(sesionVencida) {
                        if (sesionVencida > 0L && loggedIn) {
                            // Clearing happens first; then SesionVencidaAviso is built with the
                            // activity, the event state and the login holder, and invoked at once.
                            sessionManager.clearSession()
                            SesionVencidaAviso(this@MainActivity, vencida, sesionAbierta)()
                        }
                    }
                    // Pestaña activa. La conoce la barra inferior y la pueden
                    // mover los avisos. La pestaña 5 muestra la pantalla que
                    // indique `destino`.
                    val pestana = remember { mutableIntStateOf(0) }
                    // Tab indices: 0 is team (supervision) or route, 1 is deliveries or cash
                    // count, 2 is alerts, 3 is locks or level, 4 is agenda, and 5 is the Más area
                    // chosen by destino.
                    var pestanaIndex by pestana
                    // De dónde se llegó a la subpantalla actual: así al volver
                    // se regresa a esa pestaña. null = por la barra inferior.
                    var pestanaOrigen by remember { mutableStateOf<Int?>(null) }

                    // Último pedido de abrir Alertas ya atendido. Si el pedido
                    // llegó sin sesión, se aplica en cuanto se abre sesión.
                    val atendido = remember { mutableIntStateOf(0) }
                    // Keyed on both the counter and loggedIn, so a request that arrived while
                    // logged out is run again once the user logs in. Example: the counter is 1 at
                    // launch with no session; login flips loggedIn to true and the effect reruns
                    // with the counter still at 1.
                    LaunchedEffect(pedidoAbrirAlertas, loggedIn) {
                        AlertasPendientesAviso(this@MainActivity, atendido, sesionAbierta, pestana)()
                    }
                    // Unread count for the bottom bar badge. The alerts screen zeroes it through
                    // its callback, and CargaEstadoAgente receives the holder.
                    val sinLeer = remember { mutableIntStateOf(0) }
                    var alertasNuevas by sinLeer
                    var ventanaGuia by remember { mutableStateOf(false) }
                    var mostrarCarnet by remember { mutableStateOf(false) }
                    // These holders start empty or from SessionManager values and are handed to
                    // CargaEstadoAgente; the delegated vals below are the read-only views the UI
                    // uses.
                    val estadoAgente = remember { mutableStateOf<MiEstadoAgente?>(null) }
                    val codigos = remember { mutableStateOf<MisCodigos?>(null) }
                    val miEstado by estadoAgente
                    val misCodigos by codigos
                    // The supervision flag is derived once from the stored role; after that it
                    // changes only through the holder passed to CargaEstadoAgente.
                    val supervision = remember { mutableStateOf(esRolDeSupervision(sessionManager.userRole)) }
                    val rol = remember { mutableStateOf(sessionManager.userRole) }
                    val franqNombre = remember { mutableStateOf(sessionManager.franquiciaNombre) }
                    val franqCiudad = remember { mutableStateOf(sessionManager.franquiciaCiudad) }
                    val corte = remember { mutableStateOf<EstadoCorte?>(null) }
                    val esSupervision by supervision
                    val userRole by rol
                    val franquiciaNombre by franqNombre
                    val franquiciaCiudad by franqCiudad
                    val estadoCorte by corte

                    // Al abrir sesión pide autorización de notificaciones si falta.
                    LaunchedEffect(loggedIn) {
                        // Con sesión programa el envío de cobros y los vigilantes de alertas; sin
                        // ella los detiene.
                        ProgramacionAlertas(this@MainActivity, sesionAbierta)()
                        // avisosConcedidos is always true below Android 13, so this request is
                        // made only where the runtime permission exists and is still missing.
                        if (loggedIn && !avisosConcedidos()) {
                            ActivityCompat.requestPermissions(
                                this@MainActivity,
                                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                                4201
                            )
                        }
                    }

                    // Con sesión, al entrar y al cambiar de pestaña, refresca
                    // estado del agente, códigos, corte y novedades.
                    LaunchedEffect(loggedIn, pestanaIndex) {
                        // The holders themselves are passed, not their current values. The effect
                        // is keyed on loggedIn and pestanaIndex, so every tab switch, including
                        // jumps to tab 5, starts a new load.
                        CargaEstadoAgente(
                            this@MainActivity, sesionAbierta, sinLeer, franqNombre, franqCiudad,
                            supervision, rol, estadoAgente, codigos, corte
                        )()
                    }

                    // "Cerrar sesión" pide confirmación antes de cerrar.
                    var mostrarCerrar by remember { mutableStateOf(false) }
                    // Chooses the screen for tab 5. It uses remember, not rememberSaveable, so it
                    // resets to MENU when the activity is recreated.
                    var destino by remember { mutableStateOf(DestinoMas.MENU) }

                    if (!loggedIn) {
                        LoginScreen(
                            apiClient,
                            sessionManager,
                            {
                                // The resets run before loggedIn flips, so the first logged-in
                                // composition starts on tab 0 with the Más menu and no origin,
                                // whatever the previous session left behind.
                                pestanaIndex = 0
                                destino = DestinoMas.MENU
                                pestanaOrigen = null
                                loggedIn = true
                            }
                        )
                    } else {
                        // The header name is the first non-blank value among the server name and
                        // the stored full name, and falls back to the email. Example: a blank
                        // server name with a stored full name shows the full name.
                        Scaffold(
                            topBar = {
                                val nombreAsesor = miEstado?.nombre?.takeIf { it.isNotBlank() }
                                    ?: sessionManager.userFullName?.takeIf { it.isNotBlank() }
                                    ?: sessionManager.userEmail
                                EncabezadoZion(
                                    userRole,
                                    nombreAsesor,
                                    franquiciaNombre,
                                    franquiciaCiudad,
                                    esSupervision,
                                    { mostrarCarnet = true },
                                    CodigosLogica.mio(misCodigos),
                                    solarMode,
                                    {
                                        // The preference is written first so the choice persists
                                        // across launches; the state write then recomposes the
                                        // theme.
                                        sessionManager.isSolarMode = it
                                        solarMode = it
                                    }
                                )
                            },
                            bottomBar = {
                                BarraInferiorZion(
                                    esSupervision,
                                    Navegacion.pestanaMarcada(pestanaIndex, pestanaOrigen),
                                    { p ->
                                        pestanaIndex = p
                                        // A tap on the bar is a fresh navigation, so the origin is
                                        // cleared. Choosing tab 5 also resets destino, so Más
                                        // opens on its menu even if a sub-screen was open before.
                                        pestanaOrigen = null
                                        if (p == 5) destino = DestinoMas.MENU
                                    },
                                    alertasNuevas
                                )
                            }
                        ) { padding ->
                            Column(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(padding)
                                    .consumeWindowInsets(padding)
                                    .imePadding(),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // The column consumes the scaffold padding before imePadding, so
                                // the keyboard padding adds only the height the bars do not
                                // already cover. These banners take their height first, and the
                                // tab box gets the rest through weight(1f).
                                AvisoSinConexion(apiClient, sessionManager, !esSupervision)
                                AvisoCobrosDeOtraCuenta(sessionManager)
                                ActualizacionCard(sessionManager)
                                val teclado = WindowInsets.ime
                                // The IME bottom inset is zero while the keyboard is hidden; any
                                // positive pixel value means it is showing.
                                val tecladoVisible = teclado.getBottom(LocalDensity.current) > 0
                                // The cash-cut notice is hidden for supervision roles and while
                                // typing, which leaves more room above the keyboard. Its two
                                // actions jump to tab 1 and tab 0.
                                if (!esSupervision && !tecladoVisible) {
                                    AvisoCortePendiente(
                                        estadoCorte,
                                        { pestanaIndex = 1 },
                                        { pestanaIndex = 0 }
                                    )
                                }
                                // El resto de la pantalla lo llena la pestaña activa.
                                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                                // An index outside 0..5 falls to the empty else branch, and
                                // nothing is shown below the banners.
                                when (pestanaIndex) {
                                    0 -> if (esSupervision) {
                                        // The last argument is true only for the exact role string
                                        // "supervisor", not for other roles that
                                        // esRolDeSupervision accepts.
                                        EquipoScreen(
                                            apiClient,
                                            { pestanaIndex = 1 },
                                            {
                                                // The current tab is recorded before moving to tab
                                                // 5, so the sub-screen's back action can return
                                                // here. The bar also receives the origin through
                                                // Navegacion.pestanaMarcada.
                                                pestanaOrigen = pestanaIndex
                                                destino = DestinoMas.CANDADOS
                                                pestanaIndex = 5
                                            },
                                            userRole == "supervisor"
                                        )
                                    } else {
                                        RutaScreen(
                                            apiClient,
                                            sessionManager,
                                            {
                                                // Same three steps as the team screen: remember this
                                                // tab, pick the wallet sub-screen, then switch to
                                                // tab 5.
                                                pestanaOrigen = pestanaIndex
                                                destino = DestinoMas.MI_CARTERA
                                                pestanaIndex = 5
                                            }
                                        )
                                    }
                                    1 -> if (esSupervision) {
                                        EntregasScreen(apiClient, userRole == "supervisor")
                                    } else {
                                        ArqueoCajaScreen(apiClient, sessionManager)
                                    }
                                    // The callback zeroes the unread badge; when it is called is
                                    // decided by AlertsScreen.
                                    2 -> AlertsScreen(
                                        apiClient,
                                        sessionManager,
                                        { alertasNuevas = 0 }
                                    )
                                    3 -> if (esSupervision) {
                                        CandadosScreen(apiClient)
                                    } else {
                                        NivelScreen(apiClient)
                                    }
                                    4 -> AgendaScreen(apiClient, esSupervision)
                                    5 -> when (destino) {
                                        // Menu entries change only destino and stay on tab 5
                                        // without setting pestanaOrigen, so backing out of those
                                        // sub-screens passes the origin as it stands.
                                        DestinoMas.MENU -> MasScreen(
                                            esSupervision,
                                            solarMode,
                                            { VersionDeLaApp(apiClient, sessionManager) },
                                            { destino = DestinoMas.CANDADOS },
                                            { destino = DestinoMas.NIVEL },
                                            { destino = DestinoMas.MI_PERFIL },
                                            { destino = DestinoMas.MI_CARTERA },
                                            { destino = DestinoMas.MI_CODIGO },
                                            { TarjetaActivosPorConfirmar(apiClient, { destino = DestinoMas.MI_PERFIL }, 0, null) },
                                            { mostrarCarnet = true },
                                            { ventanaGuia = true },
                                            { sessionManager.isSolarMode = it; solarMode = it },
                                            { mostrarCerrar = true }
                                        )
                                        // Every sub-screen's back action takes the same three
                                        // steps: destino returns to MENU, the tab becomes what
                                        // Navegacion.pestanaAlVolver derives from the origin, and
                                        // the origin is cleared so the next navigation starts
                                        // clean.
                                        DestinoMas.CANDADOS -> SubPantalla(
                                            "Candados por aprobar",
                                            {
                                                destino = DestinoMas.MENU
                                                pestanaIndex = Navegacion.pestanaAlVolver(pestanaOrigen)
                                                pestanaOrigen = null
                                            }
                                        ) {
                                            CandadosScreen(apiClient)
                                        }
                                        DestinoMas.NIVEL -> SubPantalla(
                                            "Mi nivel",
                                            {
                                                destino = DestinoMas.MENU
                                                pestanaIndex = Navegacion.pestanaAlVolver(pestanaOrigen)
                                                pestanaOrigen = null
                                            }
                                        ) {
                                            NivelScreen(apiClient)
                                        }
                                        // The back label here comes from the origin, because the
                                        // wallet can be reached from the route tab as well as from
                                        // the menu.
                                        DestinoMas.MI_CARTERA -> SubPantalla(
                                            Navegacion.tituloDeVuelta(pestanaOrigen),
                                            {
                                                destino = DestinoMas.MENU
                                                pestanaIndex = Navegacion.pestanaAlVolver(pestanaOrigen)
                                                pestanaOrigen = null
                                            }
                                        ) {
                                            MiCarteraScreen(apiClient, sessionManager)
                                        }
                                        DestinoMas.MI_CODIGO -> SubPantalla(
                                            "Más",
                                            {
                                                destino = DestinoMas.MENU
                                                pestanaIndex = Navegacion.pestanaAlVolver(pestanaOrigen)
                                                pestanaOrigen = null
                                            }
                                        ) {
                                            MiCodigoRegistroScreen(apiClient)
                                        }
                                        DestinoMas.MI_PERFIL -> SubPantalla(
                                            "Más",
                                            {
                                                destino = DestinoMas.MENU
                                                pestanaIndex = Navegacion.pestanaAlVolver(pestanaOrigen)
                                                pestanaOrigen = null
                                            }
                                        ) {
                                            // Server data wins for each field. Each one falls back
                                            // to the session value on its own when miEstado, or
                                            // that field, is null.
                                            MiPerfilScreen(
                                                apiClient,
                                                miEstado,
                                                miEstado?.rol ?: userRole,
                                                miEstado?.nombre ?: sessionManager.userFullName,
                                                miEstado?.franquicia?.nombre ?: franquiciaNombre,
                                                miEstado?.franquicia?.ciudad ?: franquiciaCiudad
                                            )
                                        }
                                    }
                                    else -> {  }
                                }
                                }
                            }
                        }

                        if (mostrarCarnet) {
                            // Remembered inside the if, so the photo loads each time the dialog
                            // opens and is dropped when it closes, not on every recomposition.
                            val foto = remember {
                                FotoPerfilAsesor.cargar(this@MainActivity, sessionManager.authUserId)
                            }
                            // Each value falls back from server state to session data to a fixed
                            // text. puedeTrabajar == true treats a missing state as not allowed to
                            // work.
                            CarnetDigitalDialog(
                                miEstado?.nombre ?: sessionManager.userFullName ?: "Colaborador Nexo",
                                miEstado?.rol ?: userRole ?: sessionManager.userRole ?: "agent",
                                miEstado?.agentId,
                                miEstado?.puedeTrabajar == true,
                                miEstado?.franquicia?.nombre ?: franquiciaNombre,
                                miEstado?.franquicia?.ciudad ?: franquiciaCiudad,
                                miEstado?.zona,
                                miEstado?.nivel,
                                CodigosLogica.lineaCredencial(misCodigos),
                                foto,
                                { mostrarCarnet = false }
                            )
                        }

                        if (ventanaGuia) {
                            GuiaCobranzaDialog({ ventanaGuia = false })
                        }

                        if (mostrarCerrar) {
                            // The pending count is computed when the dialog text composes, from
                            // the local queue filtered by the current user id, and picks the
                            // warning or the plain question. Confirming clears the local session
                            // and sets loggedIn to false, which swaps the scaffold for
                            // LoginScreen.
                            AlertDialog(
                                onDismissRequest = { mostrarCerrar = false },
                                containerColor = MaterialTheme.colorScheme.surface,
                                title = { Text("Cerrar sesión") },
                                text = {
                                    // Avisa si quedan cobros guardados sin enviar.
                                    val pendientes = ColaCobros.de(this@MainActivity)
                                        .sinEnviarDe(sessionManager.userId).size
                                    Text(
                                        text = if (pendientes > 0) {
                                            "Tienes " + CobrosLogica.cuentaTexto(pendientes, "cobro guardado", "cobros guardados") +
                                                " sin enviar. Si sales, se quedan guardados en este teléfono y se envían cuando vuelvas a entrar con tu cuenta."
                                        } else {
                                            "¿Quieres cerrar la sesión en este teléfono?"
                                        },
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                },
                                confirmButton = {
                                    Button(
                                        onClick = {
                                            mostrarCerrar = false
                                            // Con la huella activada no se cierra la
                                            // sesión en el servidor.
                                            if (!sessionManager.isBiometricEnabled) {
                                                // The token is read into a local before clearSession
                                                // runs below, so the background call gets the value
                                                // from before the session was cleared.
                                                val token = sessionManager.accessToken
                                                // The server call runs on a new thread, off the main
                                                // thread. The UI does not wait for it, and its
                                                // result is not used here.
                                                thread {
                                                    apiClient.cerrarSesionEnServidor(token)
                                                }
                                            }
                                            sessionManager.clearSession()
                                            loggedIn = false
                                        },
                                        colors = ButtonDefaults.buttonColors(
                                            containerColor = ZionRed
                                        )
                                    ) { Text("Cerrar sesión") }
                                },
                                dismissButton = {
                                    TextButton(
                                        onClick = { mostrarCerrar = false }
                                    ) { Text("Cancelar") }
                                }
                            )
                        }
                    }
                }

                // Saved across configuration changes but true on each fresh launch, so the opening
                // appears at every start. The first argument says whether this phone has never
                // continued past it.
                if (mostrarApertura) {
                    AperturaAsesor(
                        !openingSeenPermanently,
                        {
                            mostrarApertura = false
                            // apply writes asynchronously; the flag reaches openingSeenPermanently
                            // only on a later launch.
                            preferencias.edit().putBoolean("apertura_vista", true).apply()
                        }
                    )
                }
            }
        }
    }

    /**
     * Calls NotificationSoundManager.stopAlarm whenever the activity is destroyed, which also
     * happens when it is recreated for a configuration change.
     */
    override fun onDestroy() {
        super.onDestroy()
        NotificationSoundManager.stopAlarm()
    }

    // Basta con la ubicación precisa o la aproximada.
    private fun ubicacionConcedida(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    // Antes de Android 13 las notificaciones no requieren permiso.
    private fun avisosConcedidos(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
}

/**
 * Full-screen page asking for location, notifications or both. ubicacion picks the icon and title,
 * avisos adds the second paragraph, and together they choose the button label. Example:
 * ubicacion=false with avisos=true shows the bell, the notifications title and "Activar avisos".
 */
@Composable
fun PermisoUbicacionScreen(
    ubicacion: Boolean = true,
    avisos: Boolean = false,
    onActivar: () -> Unit,
    onOmitir: () -> Unit
) {
    Surface(modifier = Modifier.fillMaxSize(), color = ZionDarkBg) {
        // The Box lets the brand mark sit at the top-left while the column, composed after it,
        // fills the screen on top of it.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            MarcaZion(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(start = 28.dp, top = 12.dp)
            )
        // The scroll keeps the text and buttons reachable on short screens or with large font
        // settings.
        Column(
            modifier = Modifier
            .fillMaxSize().zionAreaSegura()
                .verticalScroll(rememberScrollState())
                .padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .size(88.dp)
                    .background(ZionCyan.copy(alpha = 0.14f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // Location takes priority: when both are missing, the location icon and title are
                // shown and only the extra paragraph mentions notifications.
                val vector = if (ubicacion) Icons.Filled.LocationOn else Icons.Filled.Notifications
                Icon(vector, null, modifier = Modifier.size(44.dp), tint = ZionCyan)
            }
            Spacer(Modifier.height(16.dp))
            Text(
                if (ubicacion) "Activa tu ubicación para trabajar"
                else "Activa los avisos para trabajar",
                color = ZionTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(12.dp))
            Text("Eres personal de Zion en la calle. Cada cobro que registras " +
                "deja constancia de dónde se hizo: eso te protege a ti y al " +
                "cliente si alguien reclama un pago.",
                color = ZionTextSecondary, fontSize = 14.sp, lineHeight = 20.sp)
            if (avisos) {
                Spacer(Modifier.height(10.dp))
                Text("Y los avisos tienen que llegarte aunque la app esté cerrada: " +
                    "si un cliente manipula el equipo de madrugada, tienes que " +
                    "enterarte esa noche, no al día siguiente.",
                    color = ZionTextSecondary, fontSize = 14.sp, lineHeight = 20.sp)
            }
            Spacer(Modifier.height(8.dp))
            Text("Sin este permiso la aplicación no puede usarse.",
                color = ZionAmber, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(28.dp))
            Button(onClick = onActivar, modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ZionCyan, contentColor = ZionDarkBg))
            { Text(
                when {
                    // Checked in this order so that both flags being true gets the combined label
                    // before the single-permission cases.
                    ubicacion && avisos -> "Activar los dos permisos"
                    ubicacion           -> "Activar ubicación"
                    else                -> "Activar avisos"
                },
                fontWeight = FontWeight.Bold) }
            Spacer(Modifier.height(12.dp))
            // In MainActivity this callback opens the app's system settings page; nothing here
            // dismisses the page, which stays until both permissions are granted.
            TextButton(onClick = onOmitir, modifier = Modifier.fillMaxWidth())
            { Text("Omitir por ahora", color = ZionTextSecondary) }
        }
        }
    }
}
