/*
 * Defines the contract between the education screen and its presenter. The view exposes loading,
 * empty, error and PDF states, and the presenter supplies content lists by category id and
 * receives finished downloads.
 */
package co.com.quasato.midoctorlibrary.classes.education.list;

import co.com.quasato.midoctorlibrary.classes.education.list.model.Content;

import java.util.List;

public interface EducationCT {
    interface View{
        void showLoading();
        void hideLoading();
        void showErrorAndClose();
        void showPdf(String filename);
        void showCategoryContent();
        void showNoContent();
    }

    interface Presenter{
        void onDestroy();
        List<Content> getContents(String contentId);
        void returnDownload(String extend, String contentId);
    }
}
