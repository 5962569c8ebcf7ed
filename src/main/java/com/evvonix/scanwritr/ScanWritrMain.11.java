package com.evvonix.scanwritr;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import app.cloud.CloudStaticLogic;
import app.cloud.DropboxSync;
import app.cloud.GDriveStorage;
import app.document2.DocumentException;
import app.document2.TwfFile;
import app.res.DrawableRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringResources;
import app.scan.core.BackgroundTask;
import app.scan.core.SelectableArrayAdapter;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.evvonix.scanwritr.dragndrop.AbxDraggableGridView;
import com.evvonix.scanwritr.introanim.MainActivity;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import permissions.PermissionRequester;
import tasks.TaskManager;

public class ScanWritrMain extends AppCompatActivity implements PermissionRequester.Callbacks, TaskManager.Listener {
	public enum ShareAction { SEND_AN_EMAIL_PDF, SAVE_TO_PHOTO_GALLERY, SHARE_JPEG, SHARE_PDF, SHARE_ASK, PRINT_IT, OPEN_PDF, FAX_IT;
		public static ShareAction[] all() {
			// A new array is returned on each call, in declaration order, so callers may change it
			// freely.
			return new ShareAction[]{SEND_AN_EMAIL_PDF, SAVE_TO_PHOTO_GALLERY, SHARE_JPEG, SHARE_PDF, SHARE_ASK, PRINT_IT, OPEN_PDF, FAX_IT};
		}
	}

	/**
	 * These static fields are shared by every instance of the activity and outlive any single one.
	 */
	public static String gdriveFolderName = ".gdrive";
	public static boolean dropboxEnabled = false;
	public static boolean cloudSyncing = false;
	public static ArrayList pendingFiles2 = new ArrayList<>();
	public static boolean clipboardCut = false;

	public boolean cloudBusy;
	public boolean dialogShowing;

	public ActivityResultLauncher<Intent> launcherOne;
	public ActivityResultLauncher<Intent> accountLauncher;
	public ActivityResultLauncher<Intent> cameraLauncher;
	public ActivityResultLauncher<Intent> launcherFour;
	public ActivityResultLauncher<Intent> documentLauncher;
	public Context context;
	public ActivityResultLauncher<Intent> fileLauncher;
	public ActivityResultLauncher<Intent> cameraLauncher2;
	public ActivityResultLauncher<Intent> docPickerLauncher;
	public ActivityResultLauncher<Intent> galleryLauncher;
	public LinearLayout contentLayout;
	public ActivityResultLauncher<Intent> exportLauncher;
	public LinearLayout bottomBar;
	public ActivityResultLauncher<Intent> cloudLauncher;
	public ActivityResultLauncher<Intent> exportLauncher2;
	public Button actionButton;
	public ActivityResultLauncher<Intent> importLauncher;
	public AbxDraggableGridView gridView;
	public ActivityResultLauncher<Intent> accountLauncher2;
	public ActivityResultLauncher<Intent> dropboxLauncher;
	public ActivityResultLauncher<Intent> activityResultLauncher;
	public ActivityResultLauncher<Intent> emailLauncher;
	public ActivityResultLauncher<Intent> cameraLauncher3;
	public ActivityResultLauncher<Intent> backupLauncher;
	public SearchView searchView;

	public String currentPath = "";
	public String currentImagePath = null;
	public String searchQuery = "";
	public Integer connectionStatus = 0;
	public boolean adsEnabled = false;
	public boolean loading = false;

	public AlertDialog alertDialog = null;
	public AlertDialog shareDialog = null;
	public AlertDialog activeDialog2 = null;
	public Dialog errorDialog = null;
	public AlertDialog alertDialog2 = null;

	public boolean configChanged = false;
	public LinearLayout contentLayout2 = null;
	public LinearLayout contentLayout3 = null;
	public BroadcastReceiver storageReceiver = null;
	public MenuItem deleteMenuItem = null;
	public PopupWindow popupWindow = null;
	public boolean awaitingResult = false;

	public void renameFile(View view, File file) {
        try {
            // The view stays disabled while the prompt is open and is re-enabled on dismiss or on
            // failure, so repeated taps cannot stack rename dialogs.
            if(view != null) view.setEnabled(false);

            // A cloud file that is not yet local cannot be renamed; the user is offered a download
            // and the rename stops.
            if (CloudStaticLogic.isConnected() && CloudStaticLogic.needsDownload(file)) {
                showSnackbarWithAction(StringResources.download_first,
                        StringResources.download, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CloudStaticLogic.download(file);
                            }
                        });
                return;
            }

            AppUtils.trackEvent("gallery", "renameAsync", null, null);

            // Documents are offered without their extension because the extension is re-added
            // below from the file type.
            final String name = AppUtils.isDocument(file)
                    ? AppUtils.getBaseName(file)
                    : file.getName();

            activeDialog2 = AppUtils.showPromptDialog(this, StringResources.rename_to,
                name, 50, new AppUtils.InputCallback() {
                    @Override
                    public void onInput(String result) {
                        try {
                            if (AppUtils.isPage(file)) {
                                // When this check returns false the rename stops without changing
                                // anything.
                                if(!isNameTaken(ScanWritrMain.this, file, result)) return;
                                File newFile = new File(file.getParent(), result + ".swrd");
                                ScanWritrMain.this.updateSelectedFiles(file, newFile, false);
                            }
                            else if (AppUtils.isTwf2(file)) {
                                if(!isNameTaken(ScanWritrMain.this, file, result)) return;
                                File newFile = new File(file.getParent(), result + ".twf2");
                                ScanWritrMain.this.updateSelectedFiles(file, newFile, false);
                            }
                            else if (file.isDirectory()) {
                                if(!isFileExportable(ScanWritrMain.this, file, result)) return;
                                File newFile = new File(file.getParent(), result);
                                ScanWritrMain.this.updateSelectedFiles(file, newFile, true);
                            }

                            ((FileGridAdapter)getFileGrid(ScanWritrMain.this).getAdapter()).refreshItem(file.getAbsolutePath());
                            getFileGrid(ScanWritrMain.this).invalidateViews();
                            ScanWritrMain.this.refreshGalleryOnly(false);

                        } catch (Exception e) {
                            AppUtils.reportError(ScanWritrMain.this.getApplication(), ScanWritrMain.this.getApplicationContext(), e);
                            setErrorDialog(ScanWritrMain.this, AppUtils.showDialogByRes((Activity)ScanWritrMain.this, StringResources.rename,
                                StringResources.error_could_not_rename, true, null));
                        }
                    }
                },
                null,
                new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (view != null) view.setEnabled(true);
                }
            });
        } catch (Exception e) {
            AppUtils.reportError(getApplication(), getApplicationContext(), e);
            errorDialog = AppUtils.showDialogByRes(this, StringResources.rename, StringResources.error_could_not_rename, true, null);
            if (view != null) view.setEnabled(true);
        }
    }

    public final void resetSyncFlags() {
        // The current folder is left for the root before the flags are reset below.
        if(dropboxEnabled && AppUtils.getCurrentFolder().startsWith(".gdrive")) openFolderPath("");
        if(cloudSyncing && AppUtils.getCurrentFolder().startsWith(".dropbox")) openFolderPath("");

        boolean dropboxConfigChanged = false;
        // A change is detected when the cached connection state differs from the live state of
        // either cloud service.
        if (dialogShowing != DropboxSync.getInstance().isConnected())
            dropboxConfigChanged = true;
        if (cloudBusy != GDriveStorage.getInstance().isConnected())
            dropboxConfigChanged = true;

        // Both flags are cleared together, and the gallery is reloaded only when the current
        // folder is the root.
        if (cloudSyncing || dropboxEnabled || dropboxConfigChanged) {
            cloudSyncing = false;
            dropboxEnabled = false;
            if (AppUtils.getCurrentFolder().equals(""))
                refreshGallery(false, true);
        }
    }

    public final void chooseFavoriteEmail() {
        try {
            final String[] emails = getFavoriteEmails();
            // With no favourite addresses the chooser is skipped and email sharing starts
            // directly.
            if (emails.length == 0) shareViaEmail();
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                final SelectableArrayAdapter adapter = new SelectableArrayAdapter(this, LayoutRes.alert_dialog_fav_email);
                // The selected position equals emails.length, which is the index of the custom
                // entry appended last. With two favourites, positions 0 and 1 are addresses and 2
                // is the custom entry.
                adapter.setSelectedPosition(emails.length);

                for (String email : emails) adapter.add(email);
                adapter.add(getResources().getString(StringResources.fav_email_custom));

                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        try {
                            // Positions below emails.length map one-to-one onto the favourites
                            // array; any higher position is the custom entry.
                            if (position < emails.length) setStatusText(ScanWritrMain.this, emails[position]);
                            else shareByEmail(ScanWritrMain.this);
                        } catch (Throwable e) {
                            AppUtils.logError(e);
                        }
                    }
                });

                activeDialog2 = builder.show();
            }
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    public final void addDemoDocument() {
        try {
            if (AppUtils.isRestrictedEdition()) return;

            if (!AppUtils.getStringPref("add_demo_document", "yes").equals("yes"))
                return;

            // The flag is cleared before the listing and the copy, so the demo is offered only
            // once; if the copy fails, it is not retried on a later start.
            AppUtils.putStringAppPref("add_demo_document", "no");

            File directory = new File(AppUtils.getDocumentsDir());
            File[] files = AppUtils.nonNullFiles(directory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String name) {
                    // Lower-casing with Locale.US keeps the extension test independent of the
                    // device locale, where some locales map letters differently.
                    return name.toLowerCase(Locale.US).endsWith(".twf") || name.toLowerCase(Locale.US).endsWith(".twf2") || name.toLowerCase(Locale.US).endsWith(".swrd");
                }
            }));

            // The sample is copied only when the documents folder has no .twf, .twf2 or .swrd
            // file, so existing users never get it added beside their own documents.
            if (files.length == 0)
                AppUtils.copyAsset(this, "documents/Lorem Ipsum.swrd", directory, "Lorem Ipsum.swrd");
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

	public void runSearch(String query) {

		saveGalleryOrder();
		bottomBar.setVisibility(View.GONE);
		String[] taskParams = new String[1];
		String[] eventParams = new String[1];
		// The trimmed query is stored in searchQuery before the task starts, because the
		// background step reads it back through getSearchQuery rather than from its parameters.
		String trimmed = query.trim();
		searchQuery = trimmed;
		eventParams[0] = trimmed;
		Application application = getApplication();
		Context applicationContext = getApplicationContext();
		taskParams[0] = trimmed;
		AppUtils.logUsageEvent(application, applicationContext, "P023", eventParams);
		
		new BackgroundTask() {

			@Override
			public Object doInBackground2(Object[] params) {
				
				return doSearch((String[]) params);
			}

			@Override
			public void onPostExecute2(Object result) {
				
				showResults((String) result);
			}
			
			public String doSearch(String... params) {
				
				// The listing is configured and reloaded off the UI thread; showResults then
				// reconfigures the view on the UI thread with different flags.
				ScanWritrMain.configureView(ScanWritrMain.this, getSearchQuery(ScanWritrMain.this), false, getViewMode(ScanWritrMain.this), getSortMode(ScanWritrMain.this), true, false, false);
		        ScanWritrMain.reloadListing(ScanWritrMain.this);
		        return getSearchQuery(ScanWritrMain.this);
			}
			
			public void showResults(String result) {
				
				ScanWritrMain.configureView(ScanWritrMain.this, getSearchQuery(ScanWritrMain.this), true, getViewMode(ScanWritrMain.this), getSortMode(ScanWritrMain.this), false, true, false);
			}
			
		}.execute2(taskParams);
	}

    public final void onLauncherNine(ActivityResult result) {
        try {
            Intent intent = result.getData();
            // When handleActivityResult returns false the result is ignored.
            if (!handleActivityResult(24, result.getResultCode(), intent))
                return;

            awaitingResult = false;
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }
	
	public final void storeGDriveTokens(String gdriveToken, String gdriveRefreshToken, String gdriveUser) {
		
		// The access token is always overwritten; a null refresh token or user leaves the stored
		// value unchanged.
		AppUtils.putStringAppPref("GDriveAccessToken", gdriveToken);
		if(gdriveRefreshToken != null) AppUtils.putStringAppPref("GDriveRefreshToken", gdriveRefreshToken);
		if(gdriveUser != null) {
			// The account name is kept in both the activity preferences and the app preferences.
			SharedPreferences.Editor editor = getPreferences(0).edit();
			editor.putString("pref_google_account_name", gdriveUser);
			editor.apply();
			AppUtils.putStringAppPref("GDriveUser", gdriveUser);
		}
	}
	
	public void showPlayServicesError(int errorCode) {
	
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		Dialog errorDialog = api.getErrorDialog(this, errorCode, 16);
		errorDialog.show();
	}
	
	public void registerLaunchers() {
		
		try {
			// registerForActivityResult must run before the activity reaches STARTED, or AndroidX
			// throws IllegalStateException. The catch only logs it, which would leave the later
			// launchers null.
			launcherOne = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { onLauncherOneResult(this, (ActivityResult) result); });
			accountLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { onAccountLauncherResult(this, (ActivityResult) result); });
			cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { onCameraLauncherResult(this, (ActivityResult) result); });
			launcherFour = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { onLauncherFourResult(this, (ActivityResult) result); });
			documentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { onDocumentLauncherResult(this, (ActivityResult) result); });
			fileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { onFileLauncherResult(this, (ActivityResult) result); });
			cameraLauncher2 = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { onCameraLauncher2Result(this, (ActivityResult) result); });
			docPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { onDocPickerLauncherResult(this, (ActivityResult) result); });
			galleryLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { onGalleryLauncherResult(this, (ActivityResult) result); });
			exportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { onExportLauncherResult(this, (ActivityResult) result); });
			cloudLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { onCloudLauncherResult(this, (ActivityResult) result); });
			exportLauncher2 = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { onExportLauncher2Result(this, (ActivityResult) result); });
			importLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { onImportLauncherResult(this, (ActivityResult) result); });
			accountLauncher2 = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { onAccountLauncher2Result(this, (ActivityResult) result); });
			dropboxLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { onDropboxLauncherResult(this, (ActivityResult) result); });
			activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { onActivityResultLauncherResult(this, (ActivityResult) result); });
			emailLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { onEmailLauncherResult(this, (ActivityResult) result); });
			cameraLauncher3 = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { onCameraLauncher3Result(this, (ActivityResult) result); });
			backupLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> { onBackupLauncherResult((ActivityResult) result); });

		} catch (Exception e) {
			AppUtils.logError(e);
		}
	}
	
	public void showShareDialog() {
		
		final BottomSheetDialog dialog = new BottomSheetDialog(this);
		View dialogView = getLayoutInflater().inflate(LayoutRes.share_dialog_view, null);
		dialog.setContentView(dialogView);
		
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// BottomSheetBehavior.from needs the sheet container, which is the content view's
			// parent only after setContentView, so this must follow it.
			BottomSheetBehavior<?> bottomSheet = BottomSheetBehavior.from((View) dialogView.getParent());
			// In landscape the default peek height shows too little of the sheet; 400 pixels opens
			// it further.
			bottomSheet.setPeekHeight(400);
		}

		dialogView.findViewById(IdRes.shareEmail).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Every share button hides the sheet before running its action.
				dialog.hide(); 
				shareByEmail(ScanWritrMain.this);
			}
		});

		dialogView.findViewById(IdRes.shareGallery).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				dialog.hide();
				performAction(ScanWritrMain.this, ShareAction.SAVE_TO_PHOTO_GALLERY);
			}
		});

		dialogView.findViewById(IdRes.shareUpload).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				dialog.hide();
				hideDialogs(ScanWritrMain.this);
			}
		});

		dialogView.findViewById(IdRes.sharePrint).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				dialog.hide(); 
				printFiles(ScanWritrMain.this);
			}
		});

		dialogView.findViewById(IdRes.shareFax).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				dialog.hide();
				performAction(ScanWritrMain.this, ShareAction.FAX_IT);
			}
		});

		dialogView.findViewById(IdRes.shareOpen).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				dialog.hide();
				setFilterState(ScanWritrMain.this, true, "");
			}
		});
		
		dialog.show();
	}

    public final void onLauncherTwo(ActivityResult result) {
        try {
            Intent intent = result.getData();
            if (!handleActivityResult(24, result.getResultCode(), intent))
                return;

            resetSyncFlags();
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    public final void exportToGallery(List files) throws FileNotFoundException, DocumentException {
        // A failure throws out of the loop, leaving files already inserted in the gallery.
        for (int i = 0; i < files.size(); i++) {
            // The index and total count are passed so each file in a multi-file export gets its
            // own path.
            String path = buildExportPath((File) files.get(i), i, files.size(), AppUtils.documentBase);
            String[] params = new String[1];
            TwfFile twf = new TwfFile(((File) files.get(i)).getAbsolutePath());
            // Each document is loaded only to read its title, which is used as both the gallery
            // title and description.
            twf.load();
            String title = twf.getTitle();
            params[0] = title;
            MediaStore.Images.Media.insertImage(getContentResolver(), path, title, title);
            AppUtils.logUsageEvent(getApplication(), getApplicationContext(), "P028", params);
        }
    }

    public void updateSearchVisibility() {
		
		// Outside a search folder the bottom bar is left as it is.
		if(!AppUtils.getCurrentFolder().startsWith(".search")) return;
		
		int count = AppUtils.pageIndex.getItems().size();
		// The bar is shown only when the search has at least one result.
		bottomBar.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}
	
	public void shareInstructions(View view) {
		
		// The dialog is built once and reused on later calls.
		if(alertDialog2 == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(StringResources.export_share);
			builder.setIcon(DrawableRes.share);
			builder.setMessage(StringResources.export_select_documents);
			builder.setPositiveButton(StringResources.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					getOptionsDialog(ScanWritrMain.this).dismiss();
				}
			});
			
			alertDialog2 = builder.show();
		}
		else alertDialog2.show();
	}

    public final void showFormatChooser(DialogInterface.OnClickListener listener) {
        try {
            String[] formats = {getString(StringResources.export_format_pdf),
                getString(StringResources.export_format_jpeg)};
            AppUtils.showItemsDialog(this, getString(StringResources.export_choose_format), formats, listener);
        } catch (Throwable e) {
            AppUtils.reportError(getApplication(), getApplicationContext(), e);
        }
    }

	public void openStartPage() {
		try {
			AppUtils.settings.showPage(0, this);
		} catch(Throwable e) {
			AppUtils.logError(e);
		}
	}

    public final void onLauncherSixteen(ActivityResult result) {
        try {
            Intent intent = result.getData();
            if (!handleActivityResult(24, result.getResultCode(), intent))
                return;

            // The Play Services connection is retried only when the user completed the flow.
            if (result.getResultCode() == Activity.RESULT_OK) connectGDriveWithPlayServices(true);
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    public final void scrollToPosition(int position) {
        try {
            if (gridView == null) return;
            // Negative positions are clamped to the first item.
            if (position < 0) position = 0;
            // A zero-distance smooth scroll stops any running fling, which would otherwise carry
            // the grid away from the selected position.
            gridView.smoothScrollBy(0, 0);//stop scrolling
            gridView.setSelection(position);
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    public final boolean showIntroIfNeeded() {
        // The result is true only when the intro activity was actually launched.
        boolean shown = false;
        try {
            if (AppUtils.isRestrictedEdition()) return false;

            // Either pending flag triggers the launch; the flags are not cleared here.
            if (AppUtils.getStringPref("show_introduction", "yes").equals("yes")
                    || AppUtils.getStringPref("show_whatsnew", "yes").equals("yes")) {
                Intent intent = new Intent(this, MainActivity.class);
                // 0 shows the introduction, 1 only what's new
                intent.putExtra("ANIMTYPE", AppUtils.getStringPref("show_introduction", "yes").equals("yes") ? 0 : 1);
                cameraLauncher.launch(intent);
                shown = true;
            }
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
        return shown;
    }

    public final void openSelectedDocuments() {
        List files = AppUtils.pageIndex.getSelectedFiles();
        // One file uses the single download; an empty selection does nothing.
        if (files.size() == 1) CloudStaticLogic.download((File) files.get(0));
        else if (files.size() > 0) CloudStaticLogic.downloadFiles(context, files);
    }

    public final void onLauncherFifteen(ActivityResult result) {
        try {
            Intent data = result.getData();
            if (!handleActivityResult(2, result.getResultCode(), data))
                return;

            if (result.getResultCode() == Activity.RESULT_OK) {
                // Only a successful result carries a document intent to open.
                openIntentDocument(data);
            }
        } catch (Throwable e) {
            AppUtils.logError(e);
        }
    }

    public final void restoreScrollPosition() {

		try {
			final int position = loadPendingFileIntoGallery();
			// Posting defers the count update to a later turn of the UI message queue, after work
			// already queued on the grid.
			gridView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					try {
						setScanCount(ScanWritrMain.this, position);
					} catch (Throwable e) {
						AppUtils.logError(e);
					}
				}
			}, 1L);
		} catch(Throwable e) {
			AppUtils.logError(e);
		}
	}

    public final void applyDocumentDefaults(String path, String query, boolean clearFilter, int view, int sort) {
        // The three trailing flags are always true for this call.
        refreshGridFull(path, query, clearFilter,
                view, sort,
                true, true, true);
    }
}
