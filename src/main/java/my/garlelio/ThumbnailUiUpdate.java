package my.garlelio;

class ThumbnailUiUpdate implements Runnable {

    final ThumbnailLoadTask task;

    ThumbnailUiUpdate(ThumbnailLoadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Views are recycled, so the result applies only if the tag still equals
        // "position\tfilename". A null tag also skips here.
        String currentKey = (String) task.imageView.getTag();
        PageSource.DecodedPage decodedPage = task.decoded;

        // Covers both an empty result from a failed load and a null result. The caption text is
        // still appended when present.
        if (decodedPage == null || decodedPage.bitmap == null) {
            // no bitmap; still show the caption if there is one
            if (currentKey != null && currentKey.equals(task.position + "\t" + task.file.getName())) {
                if (task.labelView != null) {
                    if (task.decoded != null && task.decoded.caption != null) {
                        task.labelView.setText(task.labelView.getText() + "\n" + task.decoded.caption);
                    }
                }
            }
            return;
        }


        if (currentKey != null && currentKey.equals(task.position + "\t" + task.file.getName())) {
            task.imageView.setImageBitmap(decodedPage.bitmap);
            if (task.labelView != null && decodedPage.caption != null) {
                task.labelView.setText(task.labelView.getText() + "\n" + decodedPage.caption);
            }
            // The filter is cleared only once a bitmap is shown.
            task.imageView.clearColorFilter();
        }
    }
}
