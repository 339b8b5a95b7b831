/*
 * Tests UsbPrinterBridge.enviar under Robolectric against fake USB devices built by ImpressoraUsb,
 * whose connection shadow records bulk-transferred bytes in one static buffer. Each test registers
 * devices in the shadow UsbManager, calls the enviar helper, then checks the returned string and
 * the bytes the printer received. An empty string means success, and anything else is an error
 * message. Because the buffer is shared, preparar clears it before every case.
 */
package pt.StartMedia.StartMediaPos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImpressoraUsb.class)
public class UsbPrinterBridgeTest {
    private static final byte[] DADOS = {0x1B, 0x40, 'O', 'l', 'a', '\n'};
    /**
     * Endpoint addresses with bit 7 set, as in 0x81, are IN endpoints, and 0x01 is OUT; the vendor
     * class makes a device that is not printer-class.
     */
    private static final int SAIDA = 0x01, ENTRADA = 0x81, OUTRA_CLASSE = UsbConstants.USB_CLASS_VENDOR_SPEC;

    private Application app;
    private ShadowUsbManager usb;

    @Before
    public void preparar() {
        app = RuntimeEnvironment.getApplication();
        usb = shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE));
        // Without this reset, bytes from an earlier test would stay in the static buffer and break
        // the array comparisons.
        ImpressoraUsb.recebidos.reset();
    }

    /**
     * Chama enviar como o lado nativo: de outra thread, com a thread principal livre.
     * Se permissao não for null, responde ao pedido de permissão com ela, como o sistema:
     * pelo PendingIntent de enviar, que no Android 14+ tem de ser explícito.
     */
    private String enviar(Boolean permissao) throws Exception {
        String[] resultado = new String[1];
        // The one-element array lets the lambda hand back its result, and enviar runs off the main
        // thread because the permission broadcast is delivered on the main looper.
        Thread nativa = new Thread(() -> resultado[0] = UsbPrinterBridge.enviar(app, DADOS));
        nativa.start();
        while (nativa.isAlive()) {
            // The PendingIntent is looked up with FLAG_NO_CREATE only after the bridge has
            // registered a receiver, so this stays null until the request exists and the loop
            // tries again.
            PendingIntent pedido = permissao == null || shadowOf(app).getRegisteredReceivers().isEmpty() ? null
                    : PendingIntent.getBroadcast(app, 0,
                            new Intent("pt.StartMedia.StartMediaPos.USB_PERMISSION").setPackage(app.getPackageName()),
                            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
            if (pedido != null) {
                // The fill-in intent carries EXTRA_PERMISSION_GRANTED, and clearing permissao
                // makes sure the answer is sent only once.
                pedido.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, permissao.booleanValue()));
                permissao = null;
            }
            // Idling the main looper runs the queued broadcast, and joining for 10 ms keeps the
            // loop from spinning.
            shadowOf(Looper.getMainLooper()).idle();
            nativa.join(10);
        }
        return resultado[0];
    }

    @Test
    public void enviaOsBytesAImpressora() throws Exception {
        usb.addOrUpdateUsbDevice(ImpressoraUsb.dispositivo("/dev/bus/usb/001/001",
                UsbConstants.USB_CLASS_PRINTER, ENTRADA, SAIDA), true);

        // The device was added with permission already granted, so null means no answer is needed.
        assertEquals("", enviar(null));
        assertArrayEquals(DADOS, ImpressoraUsb.recebidos.toByteArray());
    }

    @Test
    public void prefereDispositivoDaClasseImpressora() throws Exception {
        // "002" vem primeiro em getDeviceList: sem prioridade, seria ele o escolhido
        usb.addOrUpdateUsbDevice(ImpressoraUsb.dispositivo("/dev/bus/usb/001/002", OUTRA_CLASSE, SAIDA), true);
        usb.addOrUpdateUsbDevice(ImpressoraUsb.dispositivo("/dev/bus/usb/001/001",
                UsbConstants.USB_CLASS_PRINTER, ENTRADA), true);

        // The error proves that the printer-class device was chosen even though it has only an IN
        // endpoint.
        assertTrue(enviar(null).contains("sem endpoint de saída"));
        assertEquals(0, ImpressoraUsb.recebidos.size());
    }

    @Test
    public void usaOutroDispositivoComBulkOut() throws Exception {
        usb.addOrUpdateUsbDevice(ImpressoraUsb.dispositivo("/dev/bus/usb/001/002", OUTRA_CLASSE, ENTRADA, SAIDA), true);

        assertEquals("", enviar(null));
        assertArrayEquals(DADOS, ImpressoraUsb.recebidos.toByteArray());
    }

    @Test
    public void semImpressora() throws Exception {
        String mensagem = "Nenhuma impressora USB encontrada";
        assertTrue(enviar(null).startsWith(mensagem));

        usb.addOrUpdateUsbDevice(ImpressoraUsb.dispositivo("/dev/bus/usb/001/002", OUTRA_CLASSE, ENTRADA), true);
        // A device with only an IN endpoint still counts as no printer.
        assertTrue(enviar(null).startsWith(mensagem));
    }

    @Test
    public void pedePermissao() throws Exception {
        usb.addOrUpdateUsbDevice(ImpressoraUsb.dispositivo("/dev/bus/usb/001/001",
                UsbConstants.USB_CLASS_PRINTER, SAIDA), false);

        assertTrue(enviar(false).startsWith("Permissão USB negada"));
        assertEquals(0, ImpressoraUsb.recebidos.size());

        // This second call gets a permission answer again, and this time it is granted.
        assertEquals("", enviar(true));
        assertArrayEquals(DADOS, ImpressoraUsb.recebidos.toByteArray());
    }
}
