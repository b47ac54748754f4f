package com.minevel.GenericViews;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.DebugClass;
import com.minevel.CoreServices.SecuredStorage;
import com.minevel.DataManagement.DataRequest;
import com.minevel.DataManagement.DataSourceDelegate;
import com.minevel.DataSources.MultiFileDataSource;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Utilities.xActionManager;
import com.minevel.Views.BGColorTransitionDrawable;
import com.minevel.Views.CustomMenu;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public abstract class GenericViewController extends RelativeLayout implements
		DataSourceDelegate, CustomMenu.OnMenuItemSelectedListener {

	public HashMap<String, Object> configs = null;
	public MainActivity parentActivity;
	public ArrayList<HashMap<String, Object>> elements;
	public int selectedItem = -1;
	private Action pendingAction = null;
	public String avi;

	ArrayList<HashMap<String, Object>> functions;
	ArrayList<HashMap<String, Object>> buttons;

	public GenericViewController parent;

	public Action genericAction;

	private String bi;
	private String lbi;

	private WebView functionsContainer;

	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	public void addScripts() {

		if ((functions == null || functions.size() == 0))
			return;

		String js = "<script>\r function aps_url(url){var iframe = document.createElement(\"IFRAME\");iframe.setAttribute(\"src\", url);document.documentElement.appendChild(iframe);iframe.parentNode.removeChild(iframe);iframe = null;}\r";
		for (int i = 0; i < functions.size(); i++) {
			HashMap<String, Object> function = functions.get(i);

			js += "function " + function.get("name") + "(";
			if (function.get("args") != null) {
				js += function.get("args").toString().replace("::", ",");
			}
			js += ") {" + function.get("content") + "\r}\r";
		}
		js += "</script>";

		DebugClass.Log("Adding functions: " + js);

		if (functionsContainer != null) {
			functionsContainer = null;
		}
		functionsContainer = new WebView(parentActivity);
		functionsContainer.getSettings().setJavaScriptEnabled(true);
		WebViewClient client = new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(parentActivity, "Oh no! " + description,
						Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onLoadResource(WebView view, String url) {
				if (url.startsWith("minevel-act")) {

					HashMap<String, Object> query = new HashMap<String, Object>();
					Uri myUri = Uri.parse(url);

					if (myUri.getHost() != null) {
						query.put("a", myUri.getHost().replace(".", "_"));
					}
					if (myUri.getQuery() != null) {
						String action = getVarValueString(query, query, "a",
								null);
						if (action != null) {
							if (!action.endsWith("_")) {
								action += "_";
							}
							query.put("a", action);
						}
						List<NameValuePair> paramsList = URLEncodedUtils.parse(URI.create(url.replaceAll(" ", "%20")), "UTF-8");
						if (paramsList.size() == 1 && paramsList.get(0).getValue() == null){
                            query.put("pr", paramsList.get(0).getName());
                        } else {
                            for (int i = 0; i < paramsList.size(); i++) {
                                NameValuePair param = paramsList.get(i);
                                query.put(param.getName(), param.getValue());
                            }
                        }
					}

					Action act = ActionManager.actionFromDictionary(query);
					act.target = GenericViewController.this;

					if (myUri.getFragment() != null) {
						act.targetAvi = myUri.getFragment();
					}

					ActionManager.getInstance().performAction(act);

				} else if (url.startsWith("tel:")) {
					call_(new ArrayList<String>(Arrays.asList(url.substring(4))));
				} else if (url.startsWith("mailto:")) {
					MailTo mt = MailTo.parse(url);

					e_t_b_(new ArrayList<String>(Arrays.asList(
							mt.getTo(), mt.getSubject(), mt.getBody())));

				}
				view.stopLoading();
			}
		};
		functionsContainer.setWebViewClient(client);

		functionsContainer.loadDataWithBaseURL(null, js, "text/html", "UTF-8",
				null);

	}

	public void func_(ArrayList<String> args) {
		if (functionsContainer == null) {
			DebugClass.Log("No functions defined!");
			return;
		}

		if (args.size() == 0) {
			DebugClass.Log("Function name required!");
			return;
		}

		String function = new String();

		String functionName = args.remove(0);

		ArrayList<String> arguments = new ArrayList<String>();

		for (int i = 0; i < args.size(); i++) {
			String argument = args.get(i);

			if (argument == null) {
				argument = "";
			}

			if (argument.contains("[gid:")) {

				HashMap<String, Object> data = UtilitiesClass
						.dataForForm(argument.replace("[gid:", "").replace("]",
								""));

				String newArgument = "{";

				for (Map.Entry<String, Object> entry : data.entrySet()) {
					// values are escaped so they stay inside the quoted JS string
					newArgument += entry.getKey() + ":'"
							+ String.valueOf(entry.getValue()).replace("\\", "\\\\").replace("'", "\\'")
							+ "',";
				}
				newArgument += "}";

				arguments.add(newArgument);

			} else if (argument.contains("[key:")) {

				HashMap<String, Object> dataStore = SecuredStorage
						.getSecuredBundle("datastore");

				if (dataStore == null)
					dataStore = new HashMap<String, Object>();
				Object dataStoreValue = dataStore.get(argument.replace("[key:",
						"").replace("]", ""));

				if (dataStoreValue != null) {
					String value = dataStoreValue.toString();
					arguments.add("'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'");
				} else
					arguments.add("''");

			} else {
				arguments.add("'" + argument.replace("\\", "\\\\").replace("'", "\\'") + "'");
			}

		}

		function += functionName + "(";
		function += UtilitiesClass.implode(arguments, ",");
		function += ")";

		DebugClass.Log("Calling function: " + function);

		functionsContainer.loadUrl("javascript:" + function + ";");
	}

	public void si_(ArrayList<String> args) {
		new Thread() {
			@Override
			public void run() {
				File internalFile = new File(Environment
						.getExternalStorageDirectory()
						+ "/"
						+ Environment.DIRECTORY_PICTURES
						+ "/"
						+ System.currentTimeMillis()
						+ ".png");

				FileOutputStream fout = null;
				BufferedOutputStream bos = null;
				try {
					internalFile.mkdirs();
					internalFile.delete();
					internalFile.createNewFile();
					fout = new FileOutputStream(internalFile);
					bos = new BufferedOutputStream(fout);

					ImageUtilities imove = new ImageUtilities();
					ImageUtilities.imageNamed imgLoader = imove.new imageNamed();
					ImageManager.ImageRequest request = new ImageManager.ImageRequest(args.get(0));
					Bitmap pic = null;
					try {
						pic = (Bitmap) imgLoader.execute(request).get();

						pic.compress(Bitmap.CompressFormat.PNG, 100,
								bos);
						bos.flush();

						Intent mediaScanIntent = new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						Uri contentUri = Uri.fromFile(internalFile);
						mediaScanIntent.setData(contentUri);
						parentActivity.sendBroadcast(mediaScanIntent);

						parentActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(GlobalSettings.currentView.parentActivity, "Photo saved", Toast.LENGTH_SHORT).show();
							}
						});
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}

				} catch (FileNotFoundException e) {
					DebugClass.Log("FNF EX: " + e.toString());
				} catch (IOException e) {
					DebugClass.Log("IO EX: " + e.toString());
				} finally {
					if (bos != null) {
						try {
							bos.close();
						} catch (IOException e) {
						}
					}
					if (fout != null) {
						try {
							fout.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}.start();
	}

	public void sbc_(ArrayList<String> args) {
		args.add("0");

		sbc_d_(args);
	}

	public void sbc_d_(ArrayList<String> args) {
		final ColorDrawable[] color = { new ColorDrawable(
				UtilitiesClass.getColorFromString(configs.get("bc").toString())),
				new ColorDrawable(UtilitiesClass.getColorFromString(args.get(0))) };

		// Set up the transition drawable:
		final BGColorTransitionDrawable tran = new BGColorTransitionDrawable(
				color, Integer.parseInt(args.get(1)));

		this.setBackgroundDrawable(tran);
		tran.changeColor();

		configs.put("bc", args.get(0));
		configs.remove("bi");
		configs.remove("lbi");
		configs.remove("bv");
	}

	public void select_(ArrayList<String> args) {
		int element = Integer.parseInt(args.get(0));

		if (elements == null
				|| (element < 0 || element >= elements.size())) {
			DebugClass.Log("Out of bounds!");
			return;
		}

		selectedItem = element;

		ActionManager.getInstance().performAction(
				ActionManager.actionFromDictionary(elements
						.get(element)), this, genericAction);
	}

	public void ai_(ArrayList<String> args) {
		parentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				HashMap<String, Object> viewConfigs = new HashMap<String, Object>();
				viewConfigs.put("title", localizedString("Post"));
				viewConfigs.put("al", "l");
				viewConfigs.put("gid", "ai_addarticle");

				ArrayList<HashMap<String, Object>> viewElements = new ArrayList<HashMap<String, Object>>();

				HashMap<String, Object> temp = new HashMap<String, Object>();
				temp.put("key", "title");
				temp.put("type", "tf");
				temp.put("plh", "title");
				temp.put("res", "yes");
				viewElements.add(temp);

				temp = new HashMap<String, Object>();
				temp.put("type", "g");
				viewElements.add(temp);

				temp = new HashMap<String, Object>();
				temp.put("key", "desc");
				temp.put("type", "ta");
				temp.put("tah", "50");
				temp.put("res", "yes");
				viewElements.add(temp);

				temp = new HashMap<String, Object>();
				temp.put("type", "g");
				viewElements.add(temp);

				temp = new HashMap<String, Object>();
				temp.put("key", "image");
				temp.put("type", "i");
				temp.put("title", localizedString("Attach image"));
				temp.put("res", "yes");
				viewElements.add(temp);

				ArrayList<HashMap<String, Object>> viewButtons = new ArrayList<HashMap<String, Object>>();

				HashMap<String, Object> btn = new HashMap<String, Object>();
				btn.put("a", "closeModal");
				btn.put("p", "ln");
				btn.put("t", localizedString("Cancel"));
				btn.put("br", "yes");
				viewButtons.add(btn);

				btn = new HashMap<String, Object>();
				btn.put("a", "addarticle");
				btn.put("pr", args.get(0));
				btn.put("p", "rn");
				btn.put("t", localizedString("Send"));
				btn.put("br", "yes");
				viewButtons.add(btn);

				FormViewController ai = new FormViewController(parentActivity);
				ai.configs = viewConfigs;
				ai.elements = viewElements;
				ai.buttons = viewButtons;

				ai.initialize();

				parentActivity.modal(ai, avi);
			}
		});

	}

	public void post_(ArrayList<String> args) {
		parentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				HashMap<String, Object> viewConfigs = new HashMap<String, Object>();
				viewConfigs.put("title", localizedString("Add Post"));
				viewConfigs.put("al", "l");
				viewConfigs.put("gid", "post_addarticle");

				ArrayList<HashMap<String, Object>> viewElements = new ArrayList<HashMap<String, Object>>();

				HashMap<String, Object> temp = new HashMap<String, Object>();
				temp.put("key", "desc");
				temp.put("type", "ta");
				temp.put("tah", "50");
				temp.put("res", "yes");
				viewElements.add(temp);

				ArrayList<HashMap<String, Object>> viewButtons = new ArrayList<HashMap<String, Object>>();

				HashMap<String, Object> btn = new HashMap<String, Object>();
				btn.put("a", "closeModal");
				btn.put("p", "ln");
				btn.put("t", localizedString("Cancel"));
				btn.put("br", "yes");
				viewButtons.add(btn);

				btn = new HashMap<String, Object>();
				btn.put("a", "addpost");
				btn.put("pr", args.get(0));
				btn.put("p", "rn");
				btn.put("t", localizedString("Send"));
				btn.put("br", "yes");
				viewButtons.add(btn);

				FormViewController ai = new FormViewController(parentActivity);
				ai.configs = viewConfigs;
				ai.elements = viewElements;
				ai.buttons = viewButtons;

				parentActivity.modal(ai, avi);
			}
		});
	}

	public void addarticle(ArrayList<String> args) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("act", "addarticle");
		data.put("cat", args.get(0));
		data.putAll(UtilitiesClass.dataForForm("ai_addarticle"));
		xActionManager.getInstance().postXActionWithData(data, this,
				DataRequest.APSHudType.kAPSHudTypeNone);
		closeModal(null);
		parent.qrefresh(null);
	}

	public void addpost(ArrayList<String> args) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("act", "addpost");
		data.put("cat", args.get(0));
		data.putAll(UtilitiesClass.dataForForm("post_addarticle"));
		xActionManager.getInstance().postXActionWithData(data, this,
				DataRequest.APSHudType.kAPSHudTypeNone);
		closeModal(null);
		parent.qrefresh(null);
	}
	
	public String backgroundImage() {
		String image = null;
		if (GlobalSettings.currentOrientationIsLandscape) {
			if (lbi != null) {
				image = lbi;
			} else if (bi != null) {
				image = bi;
			}
		} else if (bi != null) {
			image = bi;
		}

		return image;
	}
	
	public void rfiles_(ArrayList<String> args) {
		for(String file : args) {
			if(file == null) 
				continue;
			
			String baseDir = String.valueOf(CoreGlobalSettings.getIntFilesDir());
			
			if(!isWithinFolder(new File(baseDir), new File(baseDir + file))) 
				continue;
			
			String[] files = new File(baseDir + file).list();
			
			if(files == null) 
				continue;
			
			ArrayList<String> filesInFolders = new ArrayList<String>(Arrays.asList(files));
			
			// list() returns bare names, so resolve them against the folder
			for(int j = 0; j < filesInFolders.size(); j++) 
				new File(new File(baseDir + file), filesInFolders.get(j)).delete();
		}
	}

	private static boolean isWithinFolder(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	public void getfiles_(ArrayList<String> args) {
		
		
		if(args.size() % 4 != 0 && (args.size() - 2) % 4 != 0) {
			DebugClass.Log("Invalid number of arguments!");
			return;
		}
		
		pendingAction = null;
		int resourceCount;
		if((args.size() - 2) % 4 == 0) {
			resourceCount = (args.size() - 2) / 4;
			pendingAction = new Action();
			pendingAction.action = args.get(args.size() - 2);
			pendingAction.params = args.get(args.size() - 1).replace("__", "::");
		} else {
			resourceCount = args.size() / 4;
		}
		
		ArrayList<MultiFileDataSource.FileRequest> resources = new ArrayList<MultiFileDataSource.FileRequest>();
		
		for (int i = 0; i < resourceCount; i++) {
			DebugClass.Log("File to retrieve: " + args.get(i * 4));
		
			MultiFileDataSource.FileRequest request = new MultiFileDataSource.FileRequest();
			request.url = args.get(i * 4);
			request.title = args.get(i * 4 + 1);
			String thumb = args.get(i * 4 + 2);
			if(thumb == null || thumb.length() <= 0) {
				thumb = null;
			}
 			request.thumb = thumb;
			request.folder = args.get(i * 4 + 3);
			
			resources.add(request);
		}
		
		MultiFileDataSource filedataSource = new MultiFileDataSource(this, "resourcesDownloaded");
		
		filedataSource.downloadResources(resources);
	}
	
	public void resourcesDownloaded(){
		if(pendingAction != null) {
			ActionManager.getInstance().performAction(pendingAction, this);
			pendingAction = null;
		}
	}

}
