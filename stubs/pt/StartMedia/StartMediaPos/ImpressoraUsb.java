package pt.StartMedia.StartMediaPos;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;

/**
 * Substituto simples da impressora USB (um dispositivo) para os testes em Robolectric:
 * sombra de UsbDeviceConnection que guarda os bytes enviados por bulkTransfer (a sombra
 * de origem perde-os quando a interface é libertada), e construção de um UsbDevice com
 * uma interface.
 */
@Implements(UsbDeviceConnection.class)
public class ImpressoraUsb extends ShadowUsbDeviceConnection {
    /** Bytes que a impressora recebeu; os testes limpam-no antes de cada caso. */
    public static final ByteArrayOutputStream recebidos = new ByteArrayOutputStream();

    /**
     * Ignores endpoint and timeout and always returns length; a real transfer can return a
     * negative value on failure.
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        recebidos.write(buffer, 0, length);
        return length;
    }

    /**
     * Dispositivo com uma interface da classe dada e um endpoint bulk por endereço
     * (0x01 é de saída, 0x81 de entrada).
     */
    public static UsbDevice dispositivo(String nome, int classe, int... enderecos) {
        UsbEndpoint[] endpoints = new UsbEndpoint[enderecos.length];
        for (int i = 0; i < enderecos.length; i++) {
            endpoints[i] = new UsbEndpoint(enderecos[i], UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        }
        UsbInterface iface = new UsbInterface(0, 0, null, classe, 0, 0);
        iface.setEndpoints(endpoints);
        UsbConfiguration configuracao = new UsbConfiguration(1, null, 0, 0);
        configuracao.setInterfaces(new UsbInterface[]{iface});
        return new UsbDevice.Builder(nome, 0, 0, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[]{configuracao}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }
}
