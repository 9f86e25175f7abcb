package com.solralio.esb.custommediators.agent;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;

import java.io.IOException;
import java.io.InputStream;

public class AmazonS3ResourceAgent {
	/**
	 * Built once per agent from the SDK's default credential provider chain, then reused for every
	 * read.
	 */
	private AmazonS3 amazonS3 = new AmazonS3Client();

	public InputStream readAsStream(String resourcePath) throws IOException {
		S3ResourceInfo resourceInfo = new S3ResourceInfo(resourcePath);
		if (!resourceInfo.getValid()) {
			throw new IOException("Not an S3 resource path: " + resourcePath);
		}
		GetObjectRequest getObjectRequest = new GetObjectRequest(
				resourceInfo.getBucketName(), resourceInfo.getKey());
		InputStream stream = amazonS3.getObject(getObjectRequest)
				.getObjectContent();
		return new NonEmptyInputStream(stream, resourcePath);
	}

	public class S3ResourceInfo {

		private static final String PREFIX = "s3://";

		private String bucketName;
		private String key;
		private Boolean valid = false;

		public S3ResourceInfo(String resourcePath) {
			if (resourcePath == null || !resourcePath.startsWith(PREFIX)) {
				return;
			}

			String pathWithoutPrefix = resourcePath.substring(PREFIX.length());
			int backetNameEndIdx = pathWithoutPrefix.indexOf("/");
			if (backetNameEndIdx <= 0
					|| backetNameEndIdx >= pathWithoutPrefix.length() - 1) {
				return;
			}

			bucketName = pathWithoutPrefix.substring(0, backetNameEndIdx);
			key = pathWithoutPrefix.substring(backetNameEndIdx + 1);
			valid = true;
		}

		public String getBucketName() {
			return bucketName;
		}

		public String getKey() {
			return key;
		}

		public Boolean getValid() {
			return valid;
		}
	}
}
