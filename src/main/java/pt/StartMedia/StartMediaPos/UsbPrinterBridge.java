/*
 * Sends a raw byte buffer to a USB printer through Android's USB host API and reports the outcome
 * as a string that is empty on success and a readable error otherwise. enviar drives a fixed
 * sequence: choose a device, ask for permission if it is missing, pick an interface and its bulk
 * OUT endpoint, open and claim the interface, make one bulk transfer, then release and close.
 * Device and interface choice both prefer the USB printer class and fall back to any interface
 * with a bulk OUT endpoint. Asking for permission blocks the calling thread for up to 15 seconds.
 */
package pt.StartMedia.StartMediaPos;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Envio de dados directo à impressora térmica USB através
 * da API nativa android.hardware.usb.
 */
public class UsbPrinterBridge {
    /**
     * The receiver's filter and the PendingIntent both use this action, and they must match for
     * the permission reply to reach the receiver.
     */
    private static final String ACTION_USB_PERMISSION = "pt.StartMedia.StartMediaPos.USB_PERMISSION";

    /**
     * Envia bytes brutos (protocolo da impressora, ex. ESC/POS) para a
     * impressora USB escolhida, dando prioridade a dispositivos com
     * interface da classe de impressora.
     *
     * @return string vazia em sucesso; caso contrário uma mensagem de erro
     *         legível.
     */
    public static String enviar(Context context, byte[] dados) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return "USB não disponível neste dispositivo.";
        }

        UsbDevice dispositivo = escolherDispositivo(usbManager);
        if (dispositivo == null) {
            return "Nenhuma impressora USB encontrada (verifique o cabo/adaptador OTG).";
        }

        if (!usbManager.hasPermission(dispositivo)) {
            if (!pedirPermissao(context, usbManager, dispositivo)) {
                return "Permissão USB negada ou não respondida a tempo — verifique o diálogo do sistema.";
            }
        }

        UsbInterface interfaceUsb = escolherInterface(dispositivo);
        if (interfaceUsb == null) {
            return "Impressora USB sem interface de impressão reconhecível.";
        }
        UsbEndpoint endpointSaida = escolherEndpointSaida(interfaceUsb);
        if (endpointSaida == null) {
            return "Impressora USB sem endpoint de saída (bulk OUT) reconhecível.";
        }

        UsbDeviceConnection conexao = usbManager.openDevice(dispositivo);
        if (conexao == null) {
            return "Não foi possível abrir a ligação USB à impressora.";
        }
        try {
            if (!conexao.claimInterface(interfaceUsb, true)) {
                return "Não foi possível reservar a interface USB da impressora (outra app pode estar a usá-la).";
            }
            // One transfer with a 5000 ms timeout carries the whole buffer; a short count such as
            // 120 of 200, or a negative failure value such as -1, is reported as an error.
            int enviados = conexao.bulkTransfer(endpointSaida, dados, dados.length, 5000);
            if (enviados != dados.length) {
                return "Falha ao enviar dados para a impressora USB (enviados " + enviados + " de " + dados.length + " bytes).";
            }
            return "";
        } finally {
            conexao.releaseInterface(interfaceUsb);
            conexao.close();
        }
    }

    /**
     * The first device with a printer-class interface wins at once. Otherwise the first device
     * with any usable interface is kept while the scan goes on, and an empty device list gives
     * null.
     */
    private static UsbDevice escolherDispositivo(UsbManager usbManager) {
        UsbDevice candidato = null;
        for (UsbDevice d : usbManager.getDeviceList().values()) {
            if (escolherInterfacePorClasse(d, UsbConstants.USB_CLASS_PRINTER) != null) {
                return d; // prioridade a dispositivos com interface da classe de impressora
            }
            // Because candidato is set only while it is null, later fallback devices never replace
            // it, though a later printer-class device can still win through the earlier return.
            if (candidato == null && escolherInterface(d) != null) {
                candidato = d;
            }
        }
        return candidato;
    }

    private static UsbInterface escolherInterfacePorClasse(UsbDevice dispositivo, int usbClass) {
        for (int i = 0; i < dispositivo.getInterfaceCount(); i++) {
            UsbInterface iface = dispositivo.getInterface(i);
            if (iface.getInterfaceClass() == usbClass) {
                return iface;
            }
        }
        return null;
    }

    /**
     * A printer-class interface is returned even if it has no bulk OUT endpoint, which is why
     * enviar still checks the endpoint for null afterwards.
     */
    private static UsbInterface escolherInterface(UsbDevice dispositivo) {
        UsbInterface impressora = escolherInterfacePorClasse(dispositivo, UsbConstants.USB_CLASS_PRINTER);
        if (impressora != null) return impressora;
        // fallback: primeira interface com um endpoint bulk de saída
        for (int i = 0; i < dispositivo.getInterfaceCount(); i++) {
            UsbInterface iface = dispositivo.getInterface(i);
            if (escolherEndpointSaida(iface) != null) return iface;
        }
        return null;
    }

    /**
     * Endpoints must be both bulk and OUT to match, so interrupt, control and IN endpoints are
     * skipped.
     */
    private static UsbEndpoint escolherEndpointSaida(UsbInterface iface) {
        for (int i = 0; i < iface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = iface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                return endpoint;
            }
        }
        return null;
    }

    /**
     * Pede permissão de acesso USB e bloqueia (até 15 s) até o utilizador
     * responder ao diálogo do sistema.
     */
    private static boolean pedirPermissao(Context context, UsbManager usbManager, UsbDevice dispositivo) {
        final CountDownLatch trinco = new CountDownLatch(1);
        // The one-element array lets the anonymous receiver pass back its result, and it stays
        // false if no reply arrives before the timeout.
        final boolean[] concedida = new boolean[]{false};

        BroadcastReceiver receptor = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                    concedida[0] = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    trinco.countDown();
                }
            }
        };

        IntentFilter filtro = new IntentFilter(ACTION_USB_PERMISSION);
        // From API 33 the receiver is registered as not exported, so other apps cannot deliver
        // this action to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receptor, filtro, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receptor, filtro);
        }
        // FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED to the intent, and setPackage
        // limits the broadcast to this app.
        PendingIntent pi = PendingIntent.getBroadcast(
                context, 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
                PendingIntent.FLAG_MUTABLE);
        usbManager.requestPermission(dispositivo, pi);
        try {
            // The result of await is ignored, so a timeout simply leaves concedida[0] false, and
            // an interrupt restores the thread's interrupt flag.
            trinco.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } finally {
            try {
                // Unregistering in finally removes the receiver whether the reply arrived, timed
                // out or was interrupted.
                context.unregisterReceiver(receptor);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return concedida[0];
    }
}
