/*
 * Models entries that expose a label, a summary string, an optional File and an integer type. Five
 * nested implementations differ mainly in which fields equality uses and what type they report:
 * PlainFileItem gives 100, LabeledFileItem 101, TypedFileItem 1 unless a type is passed,
 * SelectableFileItem 0 or 100 depending on its constructor, and NoFileItem whatever it is given
 * while holding no file. Each equals first requires the exact same class, so items of different
 * implementations are never equal, even for the same file.
 */
package my.garlelio;

import java.io.File;

import app.archive.CloudFile;

public interface FileItem {
	public CharSequence getLabel();

	public String getSummary();

	/**
	 * May return null: NoFileItem always does, and the other implementations return whatever file
	 * they were built with.
	 */
	public File get();

	public int getType();

	/**
	 * Equality compares file and label, while the hash uses only the file. This stays consistent
	 * because equal items share a file; summary is ignored by both.
	 */
	class PlainFileItem implements FileItem {

		File file;
		CharSequence label;
		String summary;

		public PlainFileItem(File file, CharSequence label, String summary) {
			this.file = file;
			this.label = label;
			this.summary = summary;
		}

		@Override
		public CharSequence getLabel() {
			return label;
		}

		@Override
		public String getSummary() {
			return summary;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			PlainFileItem other = (PlainFileItem) obj;
			if (file == null) {
				if (other.file != null)
					return false;
			} else if (!file.equals(other.file))
				return false;
			if (label == null) {
				if (other.label != null)
					return false;
			} else if (!label.equals(other.label))
				return false;
			return true;
		}

		@Override
		public int getType() {
			return 100;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((file == null) ? 0 : file.hashCode());
			return result;
		}

		@Override
		public File get() {
			return file;
		}
	}

	/**
	 * Same fields and equality rules as PlainFileItem; only the reported type differs.
	 */
	class LabeledFileItem implements FileItem {

		File file;
		CharSequence label;
		String summary;

		public LabeledFileItem(File file, CharSequence label, String summary) {
			this.file = file;
			this.label = label;
			this.summary = summary;
		}

		@Override
		public CharSequence getLabel() {
			return label;
		}

		@Override
		public String getSummary() {
			return summary;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			LabeledFileItem other = (LabeledFileItem) obj;
			if (file == null) {
				if (other.file != null)
					return false;
			} else if (!file.equals(other.file))
				return false;
			if (label == null) {
				if (other.label != null)
					return false;
			} else if (!label.equals(other.label))
				return false;
			return true;
		}

		@Override
		public int getType() {
			return 101;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((file == null) ? 0 : file.hashCode());
			return result;
		}

		@Override
		public File get() {
			return file;
		}
	}
	
	class TypedFileItem implements FileItem {

		File file;
		String label;
		String summary, tag;
		/**
		 * Stays 1 when the three-argument constructor is used.
		 */
		int type = 1;

		public TypedFileItem(File file, String label, String summary) {
			this.file = file;
			this.label = label;
			this.summary = summary;
		}
		
		public TypedFileItem(File file, String label, String summary, int type, String tag) {
			this.file = file;
			this.label = label;
			this.summary = summary;
			this.type = type;
			this.tag = tag;
		}

		@Override
		public CharSequence getLabel() {
			return label;
		}

		@Override
		public String getSummary() {
			return summary;
		}

		/**
		 * Here summary and file decide equality, while label and tag are ignored, so one file
		 * listed with two summaries gives two distinct items.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			TypedFileItem other = (TypedFileItem) obj;
			if (summary == null) {
				if (other.summary != null)
					return false;
			} else if (!summary.equals(other.summary))
				return false;
			if (file == null) {
				if (other.file != null)
					return false;
			} else if (!file.equals(other.file))
				return false;
			return true;
		}

		@Override
		public int getType() {
			return this.type;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((summary == null) ? 0 : summary.hashCode());
			result = prime * result + ((file == null) ? 0 : file.hashCode());
			return result;
		}

		@Override
		public File get() {
			return file;
		}
	}

	class SelectableFileItem implements FileItem {

		File file;
		Object owner;
		/**
		 * Default label, kept when a constructor receives a null label.
		 */
		CharSequence label = "-%";
		boolean selected;
		int flags = 0, type;

		public SelectableFileItem(File file, CharSequence label) {
			type = 0;
			this.file = file;
			// Only this constructor sets owner to the file. The selected-flag constructor leaves
			// it null, and the CloudFile constructor sets it to that object with type 100.
			owner = file;
			if (label != null)
				this.label = label;
		}

		public SelectableFileItem(File file, CharSequence label, boolean selected) {
			type = 0;
			this.file = file;
			if (label != null)
				this.label = label;
			this.selected = selected;
		}

		public SelectableFileItem(CloudFile mediaFilter, File file, CharSequence label) {
			this.file = file;
			owner = mediaFilter;
			type = 100;
			if (label != null)
				this.label = label;
		}

		@Override
		public CharSequence getLabel() {
			return label;
		}

		@Override
		public String getSummary() {
			// Encodes the selection: "I" when selected, "T" otherwise.
			return selected ? "I" : "T";
		}

		public Object getOwner() {
			return owner;
		}

		/**
		 * Equality and hash depend on the file alone, so label, selection, owner and type are
		 * ignored.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SelectableFileItem other = (SelectableFileItem) obj;
			if (file == null) {
				if (other.file != null)
					return false;
			} else if (!file.equals(other.file))
				return false;
			return true;
		}

		@Override
		public int getType() {
			return type;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((file == null) ? 0 : file.hashCode());
			return result;
		}

		@Override
		public File get() {
			return file;
		}
	}

	/**
	 * Holds no file. Equality and hash use only the summary, so items with equal summaries but
	 * different labels or types are equal.
	 */
	class NoFileItem implements FileItem {

		private String summary;
		private String label;
		private int type;

		public NoFileItem(String summary, String label, int type) {
			this.summary = summary;
			this.label = label;
			this.type = type;
		}

		@Override
		public CharSequence getLabel() {
			return label;
		}

		@Override
		public String getSummary() {
			return summary;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			NoFileItem other = (NoFileItem) obj;
			if (summary == null) {
				if (other.summary != null)
					return false;
			} else if (!summary.equals(other.summary))
				return false;
			return true;
		}

		@Override
		public File get() {
			return null;
		}

		@Override
		public int getType() {
			return type;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((summary == null) ? 0 : summary.hashCode());
			return result;
		}
	}
}
