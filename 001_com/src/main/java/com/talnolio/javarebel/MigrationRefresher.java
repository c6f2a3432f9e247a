/*
 * Refreshes each lease by passing it to LeaseManager.migrateToZtlm, which returns either a
 * migrated lease or the same lease.
 */
package com.talnolio.javarebel;

final class MigrationRefresher
  implements LeaseUpdater.LeaseRefresher
{
    private LeaseManager manager;

    MigrationRefresher(LeaseManager manager)
    {
        this.manager = manager;
    }

    public final Lease refresh(Lease lease)
    {
        return manager.migrateToZtlm(lease);
    }

}
