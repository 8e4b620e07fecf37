/*
 * Typed list, so a JSON array of cities binds to City elements.
 */
package com.zalsanix.persistence.ws;

import com.zalsanix.model.City;

import java.util.ArrayList;

public class CitiesList extends ArrayList<City> {}
