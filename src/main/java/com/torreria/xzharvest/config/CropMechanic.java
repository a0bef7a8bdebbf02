/*
 * Harvest style: a whole block, or an aged crop needing maturity.
 */
package com.torreria.xzharvest.config;

public enum CropMechanic {
    BLOCK,
    AGEABLE
}
