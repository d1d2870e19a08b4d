/*
 * Shows a privacy consent dialog over the key request screen and provides a helper that sends one
 * encoded command over a socket and reads the full reply. onCreate sets the layout and wires the
 * request button. The dialog appears after creation, and its agree and decline buttons go to
 * separate shared listeners.
 */
package org.brirarix.action;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import androidx.appcompat.app.AppCompatActivity;

import app.action.ui.ClickHandler;
import app.action.ui.DialogActionListener;
import app.action.ui.DismissListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class AuthKeysActivity extends AppCompatActivity {
	public static final int authDefaultFlags = 0;

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.privacy_policy);
		builder.setMessage(R.string.privacy_policy_zepp_login);
		builder.setPositiveButton(R.string.agree, DismissListener.DISMISS_AUTH);
		builder.setNegativeButton(R.string.do_not_accept, new DialogActionListener(this));
		// Without this the dialog could be dismissed by back or an outside touch without choosing
		// agree or decline.
		builder.setCancelable(false);
		builder.create().show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth_keys);

		findViewById(R.id.request_info).setOnClickListener(new ClickHandler(this));
	}

	/**
	 * Blocks until the peer closes its side. The socket is used up and closed, so each call needs
	 * a new connection. The reply is decoded with the platform default charset.
	 */
	public final String sendCommand(Socket socket, String cmd, String arg) throws IOException {
		OutputStream out = socket.getOutputStream();
		// Payload is "cmd arg" with every byte inverted, preceded by a zero byte
		byte[] bytes = (cmd + ' ' + arg).getBytes();
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] ^= 0xFF;
		}
		out.write(0);
		out.write(bytes);
		out.flush();
		// Half-closing the output ends the request so the peer can answer, while the input stays
		// open until the peer closes it.
		socket.shutdownOutput();
		InputStream in = new BufferedInputStream(socket.getInputStream());
		try (ByteArrayOutputStream outBuffer = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[4096];
			for (int bytesRead; (bytesRead = in.read(buffer)) >= 0; ) {
				outBuffer.write(buffer, 0, bytesRead);
			}
			cmd = outBuffer.toString();
		}
		socket.close();
		return cmd;
	}
}
