/*
 * Repository that adds no members of its own to ParentRepo.
 */
package com.talvovo.myapplication.footer.repository

import com.talvovo.myapplication.parents.ParentRepo

class ParentHomeRepository : ParentRepo() {
}
