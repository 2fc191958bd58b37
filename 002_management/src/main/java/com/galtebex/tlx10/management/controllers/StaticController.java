/*
 * Maps GET /admin to the static /admin/index.html view through Spring MVC, declaring ADMIN and
 * READ_ONLY in AllowGroups.
 */
package com.galtebex.tlx10.management.controllers;

import com.galtebex.tlx10.management.annotations.AllowGroups;
import com.galtebex.tlx10.management.annotations.AllowGroupsValue;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller()
public class StaticController {

    @RequestMapping("/admin")
    @AllowGroups({AllowGroupsValue.ADMIN, AllowGroupsValue.READ_ONLY})
    public String homePage() {
        return "/admin/index.html";
    }
}
