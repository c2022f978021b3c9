/*
 * Stores one AssetData record per download in the default Realm database, which the constructor
 * configures. Each method fetches the default Realm instance and looks up records by id. Writes
 * run inside executeTransaction and change only the first match. Every public operation except the
 * one-line updateExpiryDate overload is synchronized on the manager, so their transactions never
 * overlap. An instance must be built before any other call, because building it is what sets the
 * default configuration.
 */
package com.telrorix.shield.downloads;

import android.content.Context;

import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.entity.DownloadState;
import com.google.gson.Gson;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

class AssetDataManager {

    AssetDataManager(final Context context) {
        // Realm.init has to run before setDefaultConfiguration, and before any getDefaultInstance
        // call in the methods below.
        Realm.init(context);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .allowWritesOnUiThread(true)
                .build());
    }

    public synchronized void add(String id, String title, String extra, String url, String localFileUri, String language, String quality, Double downloadProgress, Long expiryDate, String downloadId) {
        // A new object is created without checking for an existing id. Calling add twice with one
        // id leaves two records, and the update methods then change only the first.
        Realm.getDefaultInstance().executeTransaction(r -> {
            AssetData assetData = r.createObject(AssetData.class);

            assetData.setId(id);
            assetData.setTitle(title);
            assetData.setExtra(extra);
            assetData.setUrl(url);
            assetData.setLocalFileUri(localFileUri);
            assetData.setLanguage(language);
            assetData.setQuality(quality);
            assetData.setDownloadProgress(downloadProgress);
            assetData.setExpiryDate(expiryDate);
            assetData.setDownloadId(downloadId);
        });
    }

    synchronized void remove(String assetId) {
        // The query runs outside the transaction, and deletion happens inside it. Only the first
        // match is removed, and an empty result leaves the database unchanged.
        RealmResults r = findAll(Realm.getDefaultInstance(), assetId);

        Realm.getDefaultInstance().executeTransaction(r1 -> {
            if (r.iterator().hasNext()) {
                r.deleteFirstFromRealm();
            }
        });
    }

    synchronized List<AssetData> getAll(List<DownloadState> state, boolean converts) {
        final List<AssetData> entries = new ArrayList<>();
        // Turns the state list into enum names for the query. A null list means no state filter,
        // and a null entry becomes a null name.
        final String[] stateToFind = Optional.ofNullable(state)
                .map(s -> s.stream()
                        .map(l -> l != null ? l.name() : null)
                        .toArray(String[]::new))
                .orElse(null);

        final Realm r = Realm.getDefaultInstance();
        final RealmQuery<AssetData> q = r.where(AssetData.class);

        if (stateToFind != null) {
            q.in("downloadState", stateToFind);
        }
        for (AssetData it : q.findAll()) {
            // With converts true, detached copies are returned that stay usable after the Realm
            // changes. With false, the managed objects are returned, which stay bound to this
            // Realm instance.
            if (converts) {
                entries.add(r.copyFromRealm(it));
            } else {
                entries.add(it);
            }
        }

        return entries;
    }

    void updateExpiryDate(String assetId, Long expiryDate) {
        // Passing null playTime leaves the stored playTime as it was.
        updateExpiryDate(assetId, expiryDate, null);
    }

    synchronized void updateExpiryDate(String assetId, Long expiryDate, Long playTime) {
        Realm.getDefaultInstance().executeTransaction(r -> {
            for (AssetData ad : findAll(r, assetId)) {
                ad.setExpiryDate(expiryDate);
                if (playTime != null) {
                    ad.setPlayTime(playTime);
                }
                // The break makes only the first record with this id change.
                break;
            }
        });
    }

    synchronized void updateProgress(String assetId, Double progress, DownloadState state) {
        // This instance is closed by try-with-resources once the transaction ends.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                for (AssetData ad : findAll(r, assetId)) {
                    ad.setDownloadProgress(progress);
                    ad.setDownloadState(state);
                    break;
                }
            });
        }
    }

    synchronized void updateLicense(String assetId, String license) {
        Realm.getDefaultInstance().executeTransaction(r -> {
            for (AssetData ad : findAll(r, assetId)) {
                ad.setOfflineLicense(license);
                break;
            }
        });
    }

    synchronized void updateExtra(String assetId, String extra) {
        Realm.getDefaultInstance().executeTransaction(r -> {
            for (AssetData ad : findAll(r, assetId)) {
                ad.setExtra(extra);
                break;
            }
        });
    }

    synchronized void updateImagesAndSubtitles(String assetId, Map<String, String> images, Map<String, String> subtitles) {
        Realm.getDefaultInstance().executeTransaction(r -> {
            for (AssetData ad : findAll(r, assetId)) {
                // Both maps are stored as Gson JSON strings; a null map is written as "null".
                ad.setImages(new Gson().toJson(images));
                ad.setSubtitles(new Gson().toJson(subtitles));
                break;
            }
        });

    }

    private RealmQuery<AssetData> query(Realm r, String assetId) {
        // Exact match on the id field; findAll returns an empty result when nothing matches.
        return r.where(AssetData.class).equalTo("id", assetId);
    }

    private RealmResults<AssetData> findAll(Realm r, String assetId) {
        return query(r, assetId).findAll();
    }
}
