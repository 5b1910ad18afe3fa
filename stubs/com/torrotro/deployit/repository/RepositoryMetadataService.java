// Stand-in for the host platform's repository metadata service; the caller hands in its implementation.
package com.torrotro.deployit.repository;

public interface RepositoryMetadataService {
	void validateAndStoreRepositoryId(String repositoryId);
}
