package com.ixtenix.gameassets;

public final class R {
}
