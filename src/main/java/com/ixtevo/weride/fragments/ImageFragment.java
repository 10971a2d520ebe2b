package com.ixtevo.weride.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.oblera.android.lib.DrawableManagerDelegate;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.base.BaseFragment;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Shows one image full screen with pinch zoom and lets the user save it under Pictures/WeRide.
 */
public class ImageFragment extends BaseFragment implements DrawableManagerDelegate {

	private PhotoViewAttacher mAttacher;
	private ImageView ivFoto = null;
	private String url = "";
	private ProgressDialog progessDialog = null;

	/**
	 * 
	 * Obtenemos la url a donde realizaremos la descarga
	 * 
	 * @return url
	 */
	String getUrl() {
		return url;
	}

	/**
	 * 
	 * Establecemos la url de donde vamos a realizar la descarga
	 * 
	 * @param url
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_image_view,
				container, false);

		return rootView;

	}

	/**
	 * 
	 * Manejo de los eventos de la vista
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ivFoto = (ImageView) view.findViewById(R.id.iv_photo);
		Button btnSave = (Button) view.findViewById(R.id.btnSave);

		// Realizamos la descarga de la imagen
		Callback imageLoadedCallback = new Callback() {

			@Override
			public void onError() {
			}

			@Override
			public void onSuccess() {
				// The zoom attacher exists only after a successful load. After an error mAttacher
				// stays null, which is why onDestroy checks it.
				mAttacher = new PhotoViewAttacher(ivFoto);
			}

		};

		// setUrl must be called before the view is created, or the empty default url is loaded.
		Picasso.with(getActivity()).load(url)
				.error(R.drawable.error_image)
				.into(ivFoto, imageLoadedCallback);

		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Mostramos un diálogo de espera mientras se descarga la imagen
				progessDialog = Globals.showDialogWithSpinner(getActivity(),
						R.string.saving);

				// Ejecutamos el thread con la descarga de la imagen
				Thread mThread = new Thread() {
					@Override
					public void run() {
						try {
							SaveImage();
						} catch (IOException e) {
							e.printStackTrace();
							final android.app.Activity activity = getActivity();
							if (activity != null) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Globals.showDialog(activity, R.string.error, R.string.connectionErrorMsg);
									}
								});
							}
						}

					}
				};

				mThread.start();

			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		WRAnalytics.trackScreenView("And_fullscreen-image-view");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Se cierra el diálogo si se cierra el fragment
		if (progessDialog != null) {
			progessDialog.dismiss();
			progessDialog = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mAttacher != null) {
			mAttacher.cleanup();
		}

	}

	/**
	 * 
	 * Método que descarga la imagen especificada en la URL y la guarda en el
	 * directorio WeRide. El nombre de la imagen => el
	 * que aparezca en la URL de la imagen. Después hace una llamada al
	 * MediaScannerConnecion para forzar al sistema a que lo lea de nuevo y así
	 * se vea en Gallery
	 * 
	 * @throws IOException
	 *             , FileNotFoundException
	 */

	private void SaveImage() throws IOException {

		InputStream input = null;
		String image_url = getUrl();

		// Obtenemos la última palabra de la URL -> Nombre de la imagen
		String filename = image_url.substring(image_url.lastIndexOf('/') + 1,
				image_url.length());

		// Directorio WeRide
		String path = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				+ File.separator + "WeRide";
		new File(path).mkdirs();

		// Añadimos la extensión
		String ext = filename.substring(filename.lastIndexOf(".") + 1,
				filename.length());
		// The extension is empty only when the name ends with a dot: "pic." becomes "pic.jpg". A
		// name with no dot at all keeps the whole name as its "extension" and gets nothing added.
		if (ext.length() == 0) {
			filename = filename.replace(".", ".jpg");
		}

		// Path absoluto
		String file_path = path + File.separator + filename;

		try {
			URL url = new URL(image_url);
			input = url.openStream();
			OutputStream output = new FileOutputStream(file_path);
			boolean written = false;

			try {
				byte[] buffer = new byte[1500];
				int bytesRead = 0;
				// Copies in 1500-byte chunks until read returns -1 at end of stream.
				while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
					output.write(buffer, 0, bytesRead);
				}
				written = true;
			} finally {
				output.close();
				// A partial file is not left in the gallery folder.
				if (!written) {
					new File(file_path).delete();
				}
			}
		} finally {
			if (input != null) {
				input.close();
			}
			// El diálogo puede haberse cerrado ya en onPause
			ProgressDialog dialog = progessDialog;
			if (dialog != null) {
				dialog.dismiss();
			}
			progessDialog = null;
		}

		// Refrescamos el Gallery para que lea /WeRide
		android.app.Activity activity = getActivity();
		if (activity != null) {
		MediaScannerConnection.scanFile(activity,
				new String[] { file_path }, null,
				new MediaScannerConnection.OnScanCompletedListener() {

					@Override
					public void onScanCompleted(String path, Uri uri) {

					}
				});
		}

	}

	@SuppressLint("NewApi")
	@Override
	public void imageDownloaded(Drawable drawable) {
		ivFoto.setImageDrawable(drawable);
		mAttacher.update();

	}

}
